package com.eldalia.android.ozshop.other;

/**
 * Carries available, lifetime and delta token counts, plus an extra int that defaults to 0 when
 * the three-argument constructor is used.
 */
public class TokensEtcResult {
	
	public int availableTokens;
	public int lifetimeTotalTokens;
	public int tokenDelta;
	public int extra;

	@SuppressWarnings("unused")
	private TokensEtcResult() {
		
	}
	
	public TokensEtcResult(int avail, int total, int delta) {
		availableTokens = avail;
		lifetimeTotalTokens = total;
		tokenDelta = delta;
		extra = 0;
	}
	
	public TokensEtcResult(int avail, int total, int delta, int extraInt) {
		availableTokens = avail;
		lifetimeTotalTokens = total;
		tokenDelta = delta;
		extra = extraInt;
	}
	
}//TokensEtcResult
