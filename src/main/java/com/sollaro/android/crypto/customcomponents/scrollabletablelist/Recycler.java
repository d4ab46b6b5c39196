/*
 * Reuses views through one stack per view type: added views are pushed onto their type's stack,
 * and the latest one comes back first, or null when none is stored.
 */
package com.sollaro.android.crypto.customcomponents.scrollabletablelist;

import android.view.View;

import java.util.EmptyStackException;
import java.util.Stack;

public class Recycler {

	/**
	 * Indexed by view type, so every type passed in must lie in 0 to size-1.
	 */
	private Stack<View>[] views;

	@SuppressWarnings({ "unchecked" })
	public Recycler(int size) {
		views = new Stack[size];
		
		for(int i=0; i<size; i++) {
			views[i] = new Stack<View>();
		}
	}
	
	public void addRecycledView(View view, int itemViewType) {
		views[itemViewType].push(view);
	}
	
	/**
	 * Catching EmptyStackException makes an empty stack return null, so the caller then builds a
	 * fresh view.
	 */
	public View getRecycledView(int viewType) {
		try {
			return views[viewType].pop();
		} catch (EmptyStackException ex) {
			return null;
		}
	}
}
