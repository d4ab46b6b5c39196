package com.sollaro.android.crypto.applink;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sollaro.android.crypto.R;

/**
 * Shown when a sister app is not installed: offers to open its store page or to close.
 */
public abstract class InstallAppDialogFragment extends DialogFragment {

    /**
     * Package of the sister app.
     */
    protected abstract String getAppPackageName();

    /**
     * String resource with the sister app's name.
     */
    protected abstract int getAppNameResId();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String appName = getString(getAppNameResId());
        return new AlertDialog.Builder(getActivity())
                .setTitle(appName)
                .setMessage(getString(R.string.screens_install_app_message, appName))
                .setPositiveButton(R.string.screens_install_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                })
                .setNegativeButton(R.string.screens_close, null)
                .create();
    }

    /**
     * The store app is tried first; without one the store's web page is opened.
     */
    private void openStorePage() {
        String packageName = getAppPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
