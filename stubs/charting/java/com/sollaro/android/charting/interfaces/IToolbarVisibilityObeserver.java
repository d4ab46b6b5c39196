/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.interfaces;

/**
 * Owner of a full-screen chart. This stand-in never hides a toolbar, so it never calls it.
 */
public interface IToolbarVisibilityObeserver {

    void toolbarVisibilityChanged(boolean visible);
}
