package com.eldalia.android.ozshop.other;

/**
 * Checks one sign-in field, an e-mail or a password, selected by ParamType; getError returns true
 * when the value fails that field's rule.
 */
public class SigninHelper {
	
	private String str;
	private ParamType param;
	
	public enum ParamType {EMAIL, PSWD}
	
	public SigninHelper(String emailOrPswd, ParamType type) {
		str = emailOrPswd;
		param = type;
	}
	
	public boolean getError() {
		boolean error = false;
		switch (param) {
		
		case EMAIL: //TBD enforce a better e-mail format
			// Rejected when shorter than 3 characters, lacking any '@', or containing any
			// whitespace, so "a@b" passes.
			error = (str.length() < 3 || str.lastIndexOf('@') < 0 ||
			         str.matches(".*\\s.*")); 
			break;
		
		case PSWD:
			// A password needs at least 7 characters and no whitespace.
			error = (str.length() < 7 || str.matches(".*\\s.*"));
			break;
			
		default: error = true;
		break;
		}//switch
		return error;
	}//getError

}
