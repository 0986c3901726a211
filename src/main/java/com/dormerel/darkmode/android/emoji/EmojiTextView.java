/*
 * A TextView inflated from layout attributes; it adds no behaviour of its own.
 */
package com.dormerel.darkmode.android.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows text that may hold emoji.
 */
public class EmojiTextView extends TextView {
    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
