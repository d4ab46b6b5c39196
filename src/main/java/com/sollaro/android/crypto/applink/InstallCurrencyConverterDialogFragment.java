/*
 * Fills in the install dialog's two blanks for one sister app: the package whose store page is
 * opened, and the string resource for its name.
 */
package com.sollaro.android.crypto.applink;

import com.sollaro.android.crypto.R;

public class InstallCurrencyConverterDialogFragment extends InstallAppDialogFragment {

    public static InstallCurrencyConverterDialogFragment newInstance() {
        return new InstallCurrencyConverterDialogFragment();
    }

    @Override
    protected String getAppPackageName() {
        return "com.sollaro.android.currencyconverter";
    }

    @Override
    protected int getAppNameResId() {
        return R.string.screens_app_currency_converter;
    }
}
