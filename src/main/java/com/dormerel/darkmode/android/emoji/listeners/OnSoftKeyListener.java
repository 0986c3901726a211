/*
 * Receives an int; the emoji builder's setter keeps no reference to it.
 */
package com.dormerel.darkmode.android.emoji.listeners;

public interface OnSoftKeyListener {
    void onSoftKey(int i);
}
