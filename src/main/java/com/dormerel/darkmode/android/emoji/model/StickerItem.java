package com.dormerel.darkmode.android.emoji.model;

/**
 * A sticker that a panel could offer. The emoji panel has no sticker art, so it offers none.
 */
public class StickerItem {
}
