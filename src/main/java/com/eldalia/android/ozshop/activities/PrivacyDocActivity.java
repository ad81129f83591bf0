package com.eldalia.android.ozshop.activities;

import com.eldalia.android.ozshop.R;

/**
 * Activity that presents the Privacy Policy to the OZ app user, the same way TermsDocActivity
 * presents the Terms of Use.
 */
public class PrivacyDocActivity extends TermsDocActivity {
    {
        layout = R.layout.privacy_view;
        webViewId = R.id.webview_privacy;
        text = R.string.privacy_text;
    }
}
