/*
 * Told when the popup closes and the soft keyboard is requested.
 */
package com.dormerel.darkmode.android.emoji.listeners;

public interface OnKeyboardShownListener {
    void onKeyboardShown();
}
