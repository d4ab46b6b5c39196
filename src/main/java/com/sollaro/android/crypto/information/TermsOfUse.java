/*
 * Opens a cancelable full-screen dialog whose WebView shows the terms of use, first loading a
 * bundled HTML asset and then the URL from the tt_information_urlTerms string.
 */
package com.sollaro.android.crypto.information;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sollaro.android.crypto.R;

public class TermsOfUse {

    public static final int FROM_INFORMATION = 3;
    public Dialog termsOfUseDialog;

    public TermsOfUse(Activity activity, int whereFrom) {
        termsOfUseDialog = new Dialog(activity) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.term_dialog);

                getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        };

        termsOfUseDialog.setCancelable(true);
        // Showing the dialog first runs its onCreate and sets term_dialog as its content, which
        // the findViewById on the next line depends on.
        termsOfUseDialog.show();
        WebView termWebView = (WebView) termsOfUseDialog.findViewById(R.id.adview);
        termWebView.setVerticalScrollBarEnabled(true);
        termWebView.setHorizontalScrollBarEnabled(false);
        termWebView.setVerticalScrollBarEnabled(true);
        termWebView.setBackgroundColor(activity.getResources().getColor(R.color.terms_of_use_background_color));

        termWebView.loadUrl("file:///android_asset/tou_de.html");

        // As a string resource, this URL can differ per locale or build configuration without code
        // changes.
        String path = activity.getString(R.string.tt_information_urlTerms);

        termWebView.loadUrl(path);

    }


}
