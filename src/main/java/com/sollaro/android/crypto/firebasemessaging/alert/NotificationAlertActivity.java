/*
 * Shows the alert text from the "alert_to_show" extra in a dialog, and closes the activity when
 * the dialog's OK button is pressed.
 */
package com.sollaro.android.crypto.firebasemessaging.alert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationAlertActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String text = getIntent().getStringExtra("alert_to_show");
        // Started without that extra, the activity finishes at once rather than staying open and
        // empty.
        if (text == null) {
            finish();
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).show();

    }

}
