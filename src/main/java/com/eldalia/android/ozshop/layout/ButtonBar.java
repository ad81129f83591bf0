package com.eldalia.android.ozshop.layout;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;
import com.eldalia.android.ozshop.activities.GoldStore;
import com.eldalia.android.ozshop.activities.Nearby;
import com.eldalia.android.ozshop.activities.StoresDetail;
import com.eldalia.android.ozshop.activities.ValueCloud;
import com.eldalia.android.ozshop.tasks.CheckinAsyncTask;

/**
 * The bar of buttons at the foot of the main screens: My Cloud, Nearby and the golden offer store.
 * The current screen's button is shown selected; the others open their screen. On a store's
 * screen the current Nearby button checks in at that store.
 */
public class ButtonBar {

	// In the order of the bar's buttons
	public enum ButtonBarButton {
		/**
		 * The ordinal indexes buttonIds and screens, so this order must match both arrays.
		 */
		MY_CLOUD_BUTTON, CHECKIN_BUTTON, GOLDEN_BUTTON
	}

	/**
	 * These arrays go by the same index as ButtonBarButton; a new button needs an entry in all
	 * three.
	 */
	private static final int[] buttonIds = {R.id.my_offers_button, R.id.nearby_button, R.id.golden_button};
	private static final Class<?>[] screens = {ValueCloud.class, Nearby.class, GoldStore.class};

	public static void setupButtonBar(final Activity activity, ButtonBarButton current) {
		for (ButtonBarButton button : ButtonBarButton.values()) {
			View view = activity.findViewById(buttonIds[button.ordinal()]);
			view.setSelected(button == current);
			// Only the current Nearby button on a store's screen gets the check-in action. The
			// current button on any other screen gets no click listener here.
			if (button == current && button == ButtonBarButton.CHECKIN_BUTTON && activity instanceof StoresDetail) {
				((Button) view).setText(R.string.check_in);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The store is read from the application at click time, not when the bar
						// is set up.
						new CheckinAsyncTask((StoresDetail) activity, activity,
								((OzApplication) activity.getApplication()).getCurrentStore()).execute();
					}
				});
			} else if (button != current) {
				// Taken out of the loop so each listener keeps its own screen.
				final Class<?> screen = screens[button.ordinal()];
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Brings an open screen to the front rather than stacking another copy
						Intent intent = new Intent(activity, screen);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						activity.startActivity(intent);
					}
				});
			}
		}
	}
}
