/*
 * Turns off the shifting mode of a bottom navigation bar by setting the private mShiftingMode flag
 * of its menu view through reflection. It then re-applies each item's checked state so the items
 * refresh under the new mode.
 */
package com.sollaro.android.crypto.util;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;

public class BottomNavigationViewHelper {

    public static void disableShiftMode(BottomNavigationView view) {
        // This cast is outside the try, so a first child of another type throws instead of being
        // logged.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);

                item.setChecked(item.getItemData().isChecked());
            }
        } catch (Exception e) {
            TTLog.e("Exception", "BottomNavigationViewHelper disableShiftMode  " + e.toString());
        }
    }

}
