/*
 * Supplies the install dialog with the store package to open and the string resource that names
 * the app in the dialog's title and message.
 */
package com.sollaro.android.crypto.applink;

import com.sollaro.android.crypto.R;

public class InstallBreakingTheNewsDialogFragment extends InstallAppDialogFragment {

    public static InstallBreakingTheNewsDialogFragment newInstance() {
        return new InstallBreakingTheNewsDialogFragment();
    }

    @Override
    protected String getAppPackageName() {
        return "com.sollaro.android.rnews";
    }

    @Override
    protected int getAppNameResId() {
        return R.string.screens_app_breaking_the_news;
    }
}
