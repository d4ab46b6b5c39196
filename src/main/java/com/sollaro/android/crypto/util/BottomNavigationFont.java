package com.sollaro.android.crypto.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Gives the item labels of a bottom navigation the app's regular font.
 */
public class BottomNavigationFont {

    public static void setFont(Context context, BottomNavigationView bottomNavigationView) {
        applyFont(context, bottomNavigationView);
    }

    /**
     * Each item holds its labels as TextViews a few levels down, so the whole tree is walked.
     */
    private static void applyFont(Context context, View view) {
        if (view instanceof TextView) {
            FontUtil.setRegularFont((TextView) view, context);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(context, group.getChildAt(i));
            }
        }
    }
}
