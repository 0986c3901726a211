/*
 * Told each time the emoji popup closes, after the keyboard listener.
 */
package com.dormerel.darkmode.android.emoji.listeners;

public interface OnEmojiPopupDismissListener {
    void onEmojiPopupDismiss();
}
