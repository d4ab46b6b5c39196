package com.sollaro.android.crypto.util;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Handler;
import android.os.Looper;

/**
 * A drawable that shows a frame animation and reports its start and its end. It is set as a view
 * background in place of the animation itself; the wrapper draws the current frame and passes
 * the animation's frame scheduling on to the view.
 */
public abstract class AnimationDrawableCallback extends DrawableWrapper {

    private final AnimationDrawable animationDrawable;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            onAnimationFinish();
        }
    };

    public AnimationDrawableCallback(AnimationDrawable animationDrawable) {
        super(animationDrawable);
        this.animationDrawable = animationDrawable;
    }

    /**
     * Starts the animation from its first frame. onAnimationFinish follows on the main thread once
     * the last frame has been shown for its duration, i.e. after the sum of all frame durations.
     */
    public void start() {
        handler.removeCallbacks(finishRunnable);
        animationDrawable.start();
        onAnimationStart();

        long totalDuration = 0;
        for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
            totalDuration += animationDrawable.getDuration(i);
        }
        handler.postDelayed(finishRunnable, totalDuration);
    }

    /**
     * Stops the animation; a finish that is still pending is dropped.
     */
    public void stop() {
        handler.removeCallbacks(finishRunnable);
        animationDrawable.stop();
    }

    public abstract void onAnimationStart();

    public abstract void onAnimationFinish();
}
