package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;

/**
 * The launcher screen, also shown after a sign-out. Continue leads to Home when the user is
 * signed in, otherwise to sign up or sign in.
 */
public class IntroActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final OzApplication app = (OzApplication) getApplication();
		setContentView(R.layout.intro_screen);

		findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IntroActivity.this,
						app.isSignedIn() ? HomeActivity.class : SignupOrSignIn.class));
				finish();
			}
		});
	}
}
