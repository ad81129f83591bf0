package com.eldalia.android.ozshop.other;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;

/**
 * The "load more" footer row of a list, with a spinner that shows while more rows load. The
 * footer stays only while the search has more data to give.
 */
public class HeaderFooter {
	private OzApplication app;
	private ListView listView;
	private View footer;
	private View spinner;

	public HeaderFooter(Activity activity, ListView listView) {
		app = (OzApplication) activity.getApplication();
		this.listView = listView;
		// Inflated without a parent; the list gives it layout params when it is added.
		footer = View.inflate(activity, R.layout.loading, null);
	}

	// Adds the footer; called before the list gets an adapter
	public void init() {
		((TextView) footer.findViewById(R.id.row_text)).setText(R.string.load_more);
		spinner = footer.findViewById(R.id.loading_progress);
		// The spinner starts hidden, so the footer shows only the text.
		showFooterWaiting(false);
		listView.addFooterView(footer);
	}

	public boolean isFooter(View view) {
		return view == footer;
	}

	public void showFooterWaiting(boolean waiting) {
		spinner.setVisibility(waiting ? View.VISIBLE : View.GONE);
	}

	public void removeFooter() {
		listView.removeFooterView(footer);
	}

	// Stops the spinner and keeps the footer only while the search has more to load. The adapter
	// is already set on the list.
	public void updateFooter(ListAdapter adapter, OzApplication.OzState state) {
		showFooterWaiting(false);
		// Removed first so the footer is never added twice; removing a footer the list does not
		// have changes nothing.
		removeFooter();
		if (!app.isEndOfData(state)) {
			listView.addFooterView(footer);
		}
	}
}
