package com.sollaro.android.crypto.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects an edit whose resulting text would have more than digitsBefore digits before the
 * decimal point or more than digitsAfter digits after it. Characters other than digits (e.g.
 * grouping commas) are not counted, nor are trailing zeros after the point, so the alert dialogs'
 * plus and minus steps (formatted with seven zero-padded decimals) are accepted.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final int digitsBefore;
    private final int digitsAfter;

    public DecimalDigitsInputFilter(int digitsBefore, int digitsAfter) {
        this.digitsBefore = digitsBefore;
        this.digitsAfter = digitsAfter;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length()).toString();

        int before = 0;
        int after = 0;
        int zeros = 0;
        boolean afterPoint = false;
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (c == '.') {
                afterPoint = true;
            } else if (Character.isDigit(c)) {
                if (afterPoint && c == '0') {
                    zeros++;
                } else if (afterPoint) {
                    after += zeros + 1;
                    zeros = 0;
                } else {
                    before++;
                }
            }
        }

        if (before > digitsBefore || after > digitsAfter) {
            // keep the text as it was
            return dest.subSequence(dstart, dend);
        }
        // accept the edit as typed
        return null;
    }
}
