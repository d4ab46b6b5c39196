/*
 * Opens a cancelable full-screen dialog whose WebView loads the data protection policy page for
 * the app's current language.
 */
package com.sollaro.android.crypto.information;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.util.GlobalSettings;

public class DataProtection {

    public Dialog dataProtectionDialog;

    public DataProtection(Context context) {

        dataProtectionDialog = new Dialog(context) {

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Window features must be requested before setContentView, otherwise Android
                // throws.
                setContentView(R.layout.data_protection);

                getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        };

        dataProtectionDialog.setCancelable(true);
        // show() runs the dialog's onCreate, which sets the content view; calling findViewById
        // before it would find no WebView.
        dataProtectionDialog.show();

        WebView termWebView = (WebView) dataProtectionDialog.findViewById(R.id.adview);
        termWebView.setVerticalScrollBarEnabled(true);
        termWebView.setHorizontalScrollBarEnabled(false);
        termWebView.setVerticalScrollBarEnabled(true);
        termWebView.setBackgroundColor(context.getResources().getColor(R.color.terms_of_use_background_color));

        String data_protection_path = context.getString(com.sollaro.android.crypto.R.string.data_protection_policy_url);

        //get the global current language settings
        String currentLanguage = GlobalSettings.getCurrentLanguageCode(context);
        // The policy URL template has __LANGUAGE_HOLDER__ replaced by the language code from
        // GlobalSettings, so a code such as "en" picks that language's page.
        data_protection_path = data_protection_path.replace("__LANGUAGE_HOLDER__",currentLanguage);
        termWebView.loadUrl(data_protection_path);
    }
}
