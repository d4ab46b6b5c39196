/*
 * Flashes a price change on a TextView. The text jumps to the big size, then a 0-to-100 animation
 * over 500 ms shrinks it back to the small size. When the value went down or up, the same
 * animation fades the color from red or green toward white.
 */
package com.sollaro.android.crypto.util;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Class that animates textView text changes,
 * should increase text size and change text color
 */
public class PushTextHighlighting {
    public void highlightTextView(final TextView textView, final String oldNumber, final String newNumber, final float smallTextSize, final float bigTextSize) {
        float currentNumber = 0;
        float lastNumber = 0;
        // Commas are stripped first, so 1,234.5 parses as 1234.5. A failed parse is swallowed and
        // leaves that value at 0; when both values stay 0, or are equal, only the size animates.
        try {

            currentNumber = Formatters.parseStringToFloat(oldNumber.replaceAll(",", ""));
            lastNumber = Formatters.parseStringToFloat(newNumber.replaceAll(",", ""));
        } catch (Exception e) {
        }

        final float oldValue = currentNumber;
        final float newValue = lastNumber;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,bigTextSize);
        ValueAnimator colorAnimation = ValueAnimator.ofFloat(0f, 100f);
        colorAnimation.setDuration(500);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float progress = (float) animator.getAnimatedValue();
                // At progress 0 the size is big and at 100 it is small: with 14 and 18 sp,
                // progress 25 gives 14 + 4 * 75 / 100 = 17 sp.
                float currentTextSize = smallTextSize + (bigTextSize - smallTextSize) * (100.0f - progress) / 100.0f;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentTextSize);
                if (oldValue > newValue) {
                    //Hardcoded red color
                   textView.setTextColor(calculateColor(230.0f, 30.0f, 30.0f, progress));
                }
                if (oldValue < newValue) {
                    //Hardcoded green color
                    textView.setTextColor(calculateColor(30.0f, 230.0f, 30.0f, progress));
                }
            }

        });
        colorAnimation.start();
    }

    /**
     * Moves each channel linearly from the target toward 255. Red at value 50 gives 230 + 25 * 0.5
     * = 242 and 30 + 225 * 0.5 = 142 after truncation, so the color at 100 is white.
     */
    private int calculateColor(float targetRed, float targetGreen, float targetBlue, float value) {
        int r = (int)(targetRed + (255 - targetRed) * value / 100.0f);
        int g = (int)(targetGreen + (255 - targetGreen) * value / 100.0f);
        int b = (int)(targetBlue + (255 - targetBlue) * value / 100.0f);
        return Color.rgb(r, g, b);
    }
}
