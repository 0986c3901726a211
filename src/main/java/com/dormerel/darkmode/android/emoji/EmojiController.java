/*
 * Builds a six-column grid of emoji keys inside a PopupWindow that is shown at the bottom of the
 * builder's root view. The builder collects the root and the listeners, and build pairs them with
 * the field to write into. toggle either hides the soft keyboard and shows the popup, or dismisses
 * it. The dismiss callback shows the keyboard again and then calls the shown and dismiss
 * listeners. The emoji click, keyboard closed, keyboard shown and dismiss listeners are called
 * without null checks, so all four must be set before the panel is used.
 */
package com.dormerel.darkmode.android.emoji;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dormerel.darkmode.android.emoji.listeners.OnEmojiClickListener;
import com.dormerel.darkmode.android.emoji.listeners.OnEmojiPopupDismissListener;
import com.dormerel.darkmode.android.emoji.listeners.OnKeyboardClosedListener;
import com.dormerel.darkmode.android.emoji.listeners.OnKeyboardShownListener;
import com.dormerel.darkmode.android.emoji.listeners.OnSoftKeyListener;
import com.dormerel.darkmode.android.emoji.listeners.OnStickerListener;

/**
 * A popup panel of emoji over a root view. A tap puts the emoji into the field at its cursor.
 * Showing the panel closes the soft keyboard, and hiding it brings the keyboard back.
 */
public class EmojiController {
    /**
     * Each entry is one emoji in UTF-16, most as a surrogate pair; the twelve entries fill two
     * rows of the six-column grid.
     */
    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE09", "\uD83D\uDE22", "\uD83D\uDE21",
            "\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u2764", "\uD83C\uDF39", "\uD83C\uDF89"};

    /**
     * Only the root and the four stored listeners reach the controller; the sticker and soft key
     * setters keep nothing.
     */
    public static class EmojiPanelBuilder {
        private final ViewGroup root;
        private OnEmojiClickListener emojiClickListener;
        private OnKeyboardClosedListener keyboardClosedListener;
        private OnKeyboardShownListener keyboardShownListener;
        private OnEmojiPopupDismissListener dismissListener;

        /**
         * Private, so instances come only from from(root).
         */
        private EmojiPanelBuilder(ViewGroup root) {
            this.root = root;
        }

        public static EmojiPanelBuilder from(ViewGroup root) {
            return new EmojiPanelBuilder(root);
        }

        public EmojiPanelBuilder setOnEmojiClickListener(OnEmojiClickListener listener) {
            emojiClickListener = listener;
            return this;
        }

        /** The panel has no stickers, so this listener is never called. */
        public EmojiPanelBuilder setOnStickerListener(OnStickerListener listener) {
            return this;
        }

        public EmojiPanelBuilder setOnKeyboardClosedListener(OnKeyboardClosedListener listener) {
            keyboardClosedListener = listener;
            return this;
        }

        /** The panel has no soft keys, so this listener is never called. */
        public EmojiPanelBuilder setOnSoftKeyListener(OnSoftKeyListener listener) {
            return this;
        }

        public EmojiPanelBuilder setOnKeyboardShownListener(OnKeyboardShownListener listener) {
            keyboardShownListener = listener;
            return this;
        }

        public EmojiPanelBuilder setOnEmojiPopupDismissListener(OnEmojiPopupDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public EmojiController build(EmojiEditText editText) {
            return new EmojiController(this, editText);
        }
    }

    private final EmojiPanelBuilder builder;
    private final EmojiEditText editText;
    private final PopupWindow popup;

    /**
     * One TextView key per emoji is added in array order, so the grid fills row by row.
     */
    private EmojiController(final EmojiPanelBuilder builder, final EmojiEditText editText) {
        this.builder = builder;
        this.editText = editText;
        Context context = builder.root.getContext();
        GridLayout panel = new GridLayout(context);
        panel.setColumnCount(6);
        panel.setBackgroundColor(Color.WHITE);
        for (String emoji : EMOJI) {
            TextView key = new TextView(context);
            key.setText(emoji);
            key.setTextSize(28);
            key.setPadding(16, 16, 16, 16);
            key.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The selection offsets are -1 when the field has no selection, so they are
                    // clamped to 0. Using min and max orders a backward selection: start 5 and end
                    // 2 replace chars 2 to 5 with the emoji.
                    int start = Math.max(editText.getSelectionStart(), 0);
                    int end = Math.max(editText.getSelectionEnd(), 0);
                    editText.getText().replace(Math.min(start, end), Math.max(start, end), ((TextView) view).getText());
                    // Called after the text has changed, with the tapped key view.
                    builder.emojiClickListener.onEmojiClick(view);
                }
            });
            panel.addView(key);
        }
        // The popup spans the full width and is as tall as the grid's content.
        popup = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Runs for every dismissal of the popup, not only through dismiss(), so the keyboard
        // returns and the listeners are told each time.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                inputMethods().showSoftInput(editText, 0);
                builder.keyboardShownListener.onKeyboardShown();
                builder.dismissListener.onEmojiPopupDismiss();
            }
        });
    }

    /**
     * Looked up on each call from the field's context.
     */
    private InputMethodManager inputMethods() {
        return (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void toggle() {
        if (popup.isShowing()) {
            dismiss();
        } else {
            // The keyboard is hidden before the popup is shown, so the panel takes its place at
            // the bottom.
            inputMethods().hideSoftInputFromWindow(editText.getWindowToken(), 0);
            builder.keyboardClosedListener.onKeyboardClosed();
            popup.showAtLocation(builder.root, Gravity.BOTTOM, 0, 0);
        }
    }

    /** Hides the panel; a hidden panel stays as it is. */
    public void dismiss() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
