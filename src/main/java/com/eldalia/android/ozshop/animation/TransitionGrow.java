package com.eldalia.android.ozshop.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Grows one of two side by side boxes while the other shrinks, and back. The boxes share a
 * horizontal LinearLayout by weight; the animation moves their weights.
 */
public class TransitionGrow {
	private static final long DURATION = 300;		// milliseconds
	private static final float GROWN_SHARE = 0.8f;	// of both boxes' weight given to the grown one

	private View grow;
	private LinearLayout.LayoutParams growParams;
	private LinearLayout.LayoutParams shrinkParams;
	private float growWeight;	// the weights the layout gave, which a restore goes back to
	private float shrinkWeight;

	public TransitionGrow(Context context, View grow, View shrink) {
		this.grow = grow;
		growParams = (LinearLayout.LayoutParams) grow.getLayoutParams();
		shrinkParams = (LinearLayout.LayoutParams) shrink.getLayoutParams();
		growWeight = growParams.weight;
		shrinkWeight = shrinkParams.weight;
	}

	public void animateGrow() {
		float total = growWeight + shrinkWeight;
		// Example: layout weights 1 and 1 give a total of 2, so the grown box goes to 1.6 and the
		// other to 0.4. The total weight stays the same, so the row's width is still fully shared.
		animateTo(total * GROWN_SHARE, total * (1 - GROWN_SHARE));
	}

	public void animateRestore() {
		animateTo(growWeight, shrinkWeight);
	}

	private void animateTo(final float growTo, final float shrinkTo) {
		// Starts from the current weights, not the layout's, so a restore begun mid-grow carries
		// on from where the boxes are instead of jumping.
		final float growFrom = growParams.weight;
		final float shrinkFrom = shrinkParams.weight;
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float done = animation.getAnimatedFraction();
				growParams.weight = growFrom + (growTo - growFrom) * done;
				shrinkParams.weight = shrinkFrom + (shrinkTo - shrinkFrom) * done;
				// A new weight only shows after a layout pass; the request reaches the shared
				// parent, which measures both boxes again.
				grow.requestLayout();
			}
		});
		animator.start();
	}
}
