/*
 * Receives one StickerItem; the emoji builder's setter keeps no reference to it.
 */
package com.dormerel.darkmode.android.emoji.listeners;

import com.dormerel.darkmode.android.emoji.model.StickerItem;

public interface OnStickerListener {
    void onSticker(StickerItem sticker);
}
