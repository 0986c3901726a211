/*
 * Told when toggle hides the soft keyboard, before the popup shows.
 */
package com.dormerel.darkmode.android.emoji.listeners;

public interface OnKeyboardClosedListener {
    void onKeyboardClosed();
}
