/*
 * Shows the about screen. Its buttons close the screen, open the help or company link from string
 * resources in a browser, or start the terms or privacy document screen. Those two screens receive
 * the ABOUT state as an extra. The screen also fills in the signed-in identity and the installed
 * version name. The identity comes from the private application preferences: the stored "uname"
 * when it contains "@", otherwise the email address read from JSON saved under "value_cloud". All
 * of this happens once, in onCreate.
 */
package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends Activity {
  private Context context;
  private Button homeBtn, helpBtn, termsBtn, privacyBtn, eldaliaBtn;
  private TextView signedInAs, versionOfEldalia;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    setContentView(R.layout.about_screen);

    homeBtn = (Button) findViewById(R.id.home_button);
    homeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    helpBtn = (Button) findViewById(R.id.help_btn);
    helpBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent browserIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link)));
        startActivity(browserIntent);
      }
    });

    termsBtn = (Button) findViewById(R.id.terms_button);
    termsBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent termsIntent = new Intent(context, TermsDocActivity.class);
        // The state goes under the same extra key string that the other screens use for OzState.
        termsIntent.putExtra("com.eldalia.android.ozshop.OzState", OzApplication.OzState.ABOUT);
        startActivity(termsIntent);
      }
    });

    privacyBtn = (Button) findViewById(R.id.privacy_button);
    privacyBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent privacyIntent = new Intent(context, PrivacyDocActivity.class);
        privacyIntent.putExtra("com.eldalia.android.ozshop.OzState", OzApplication.OzState.ABOUT);
        startActivity(privacyIntent);

      }
    });

    eldaliaBtn = (Button) findViewById(R.id.eldalia_com_button);
    eldaliaBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent browserIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.eldalia_link)));
        startActivity(browserIntent);
      }
    });

    signedInAs = (TextView) findViewById(R.id.signed_in_as);
    SharedPreferences appPrefs = getSharedPreferences(OzApplication.APPLICATION_PREFS, MODE_PRIVATE);
    String uname = appPrefs.getString("uname", "");
    // A uname containing "@" is shown as is. Any other value, including the empty default when
    // none is stored, falls through to the saved JSON.
    if (uname.contains("@")) {
      signedInAs.setText(uname);
    } else { // get email from SAVED JSONObject
      String email = "";
      try {
        // An empty "value_cloud" default makes the JSONObject constructor throw JSONException, and
        // so do missing "user_account" or "email_address" keys. The catch leaves email as "", so
        // the label is set to empty text.
        email =
            new JSONObject(appPrefs.getString("value_cloud", "")).getJSONObject("user_account")
                .getString("email_address");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      signedInAs.setText(email);
    }

    versionOfEldalia = (TextView) findViewById(R.id.version_number);
    String strVersion = "";
    PackageInfo packageInfo;
    try {
      // Flags of 0 request only the basic package info. A NameNotFoundException is swallowed and
      // leaves strVersion empty.
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      strVersion = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    // An empty version leaves the label with its layout text. Otherwise the version string
    // resource is put in front of the version name.
    if (strVersion.length() > 0) {
      versionOfEldalia.setText(getString(R.string.version) + strVersion);
    }

  }
}
