package com.eldalia.android.ozshop.other;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.eldalia.android.ozshop.OzApplication;

/**
 * A "load more" button and the spinner that replaces it while more offers load. The button shows
 * only while the search has more data to give.
 */
public class LoadMore {
	private OzApplication app;
	private Button button;
	private ProgressBar spinner;

	public LoadMore(Context context, Button button, ProgressBar spinner) {
		// The application must be an OzApplication, or this cast throws.
		app = (OzApplication) context.getApplicationContext();
		this.button = button;
		this.spinner = spinner;
	}

	public void setWaiting(boolean waiting) {
		// The button and the spinner are always shown one at a time.
		button.setVisibility(waiting ? View.GONE : View.VISIBLE);
		spinner.setVisibility(waiting ? View.VISIBLE : View.GONE);
	}

	// Called also before the results exist, which isEndOfData cannot take
	public void update(OzApplication.OzState state) {
		spinner.setVisibility(View.GONE);
		// Hidden until the first results load, and after the last page.
		button.setVisibility(app.isLoaded(state) && !app.isEndOfData(state) ? View.VISIBLE : View.GONE);
	}
}
