package com.eldalia.android.ozshop.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.eldalia.android.ozshop.OzApplication;
import com.eldalia.android.ozshop.R;

/**
 * Activity that presents a Terms of Use document to the OZ app user.
 * 
 * <p> Derived from {@link Activity}
 */
public class TermsDocActivity extends Activity {
    
    private OzApplication.OzState ozState;
    private Button backBtn;
    // The document shown; PrivacyDocActivity points these at its own
    protected int layout = R.layout.terms_view, webViewId = R.id.webview_terms, text = R.string.terms_text;
    
    /**
     * Calls base class onCreate and creates screen elements
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ozState = (OzApplication.OzState) getIntent().getSerializableExtra("com.eldalia.android.ozshop.OzState");
        setContentView(layout);
        
        WebView webView = (WebView)findViewById(webViewId);
        // The terms HTML is loaded from a string resource, with no network fetch.
        webView.loadData(getString(text), "text/html", "utf-8");
        
        backBtn = (Button)findViewById(R.id.back_button);

        // Only the ABOUT state labels the back button as About. Every other state, including a
        // missing extra, labels it Sign Up.
        if(OzApplication.OzState.ABOUT == ozState){
        	backBtn.setText(R.string.about_eldalia);
        }else{
        	backBtn.setText(R.string.sign_up);
        }
        
        backBtn.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                finish();
            }
        });
    }

}
