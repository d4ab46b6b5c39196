/*
 * Gives the install dialog the package name used in both store addresses and the string resource
 * holding the app name shown to the user.
 */
package com.sollaro.android.crypto.applink;

import com.sollaro.android.crypto.R;

public class InstallStockMarketsDialogFragment extends InstallAppDialogFragment {

    public static InstallStockMarketsDialogFragment newInstance() {
        return new InstallStockMarketsDialogFragment();
    }

    @Override
    protected String getAppPackageName() {
        return "com.sollaro.android";
    }

    @Override
    protected int getAppNameResId() {
        return R.string.screens_app_stock_markets;
    }
}
