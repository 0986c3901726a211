/*
 * An EditText inflated from layout attributes; EmojiController writes emoji into its text at the
 * selection.
 */
package com.dormerel.darkmode.android.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A field that takes emoji from an EmojiController panel.
 */
public class EmojiEditText extends EditText {
    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
