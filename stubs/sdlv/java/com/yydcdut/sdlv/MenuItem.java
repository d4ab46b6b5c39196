/*
 * Stand-in for the missing library com.yydcdut.sdlv (SlideAndDragListView), which no registry
 * serves. Written from the app's calls; it holds only what the app uses.
 */
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

/**
 * One button of a row menu. Direction 1 puts it on the left of the row, shown by a swipe to the
 * right; -1 (the default) puts it on the right, shown by a swipe to the left.
 */
public class MenuItem {

    final int width;
    final Drawable background;
    final int direction;
    final Drawable icon;

    private MenuItem(Builder builder) {
        width = builder.width;
        background = builder.background;
        direction = builder.direction;
        icon = builder.icon;
    }

    public static class Builder {

        private int width;
        private Drawable background;
        private int direction = -1;
        private Drawable icon;

        /**
         * Width in pixels.
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
