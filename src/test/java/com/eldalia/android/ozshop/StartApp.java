package com.eldalia.android.ozshop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, `mvn test -Dtest=StartApp`: does the host's part (the stand-in server, a
 * device location near the stores), launches the manifest's launcher screen, prints the texts it
 * shows and writes its picture to target/screens/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends OzTestCase {

	@Test
	public void start() {
		// The launcher is read from the manifest, so this follows whichever screen the manifest
		// marks as launcher rather than a named class.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = bringUp(Robolectric.buildActivity(
				(Class<? extends Activity>) classOf(launcher), launcher));
		System.out.println("Started " + screen.getClass().getSimpleName() + ":");
		print(screen.getWindow().getDecorView());
		screenshot(screen, "start");
	}

	/**
	 * Walks the view tree depth first. A text prints only when the view and all its ancestors are
	 * visible. Button labels print too, since Button is a TextView.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.isShown())
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
