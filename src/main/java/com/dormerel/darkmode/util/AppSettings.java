/*
 * Holds app-wide mutable appearance state as static fields, so a change is seen by every screen
 * opened after it.
 */
package com.dormerel.darkmode.util;

import android.graphics.Color;

/**
 * Appearance settings that every screen reads as it opens. The transparent background lets each
 * screen's theme show through.
 */
public class AppSettings {
    public static boolean darkMode = false;
    public static int backgroundColor = Color.TRANSPARENT;
}
