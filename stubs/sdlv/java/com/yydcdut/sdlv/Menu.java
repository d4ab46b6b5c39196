/*
 * Stand-in for the missing library com.yydcdut.sdlv (SlideAndDragListView), which no registry
 * serves. Written from the app's calls; it holds only what the app uses.
 */
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a row of a SlideAndDragListView shows when it is slid open. A menu without items
 * lets no row slide.
 */
public class Menu {

    final List<MenuItem> items = new ArrayList<>();

    /**
     * Every caller passes false; the callers show nothing the flag would change, so it is not used.
     */
    public Menu(boolean flag) {
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }
}
