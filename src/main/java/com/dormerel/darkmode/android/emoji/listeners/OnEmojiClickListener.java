/*
 * Told after a tapped emoji's text is put into the field.
 */
package com.dormerel.darkmode.android.emoji.listeners;

import android.view.View;

public interface OnEmojiClickListener {
    void onEmojiClick(View view);
}
