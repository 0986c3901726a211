/*
 * Routes view property reads and writes to the platform View methods, or, when
 * ViewTransformAnimation.compatMode is set, to the emulating animation kept for that view.
 */
package com.dormerel.darkmode.android.activity.compat;

import android.view.View;

import com.dormerel.darkmode.android.activity.compat.animation.ViewTransformAnimation;

public class ViewPropertyCompat {

    // On pre-Honeycomb devices the values are applied through ViewTransformAnimation.

    public static float getX(View view) {
        // The flag is read on every call, so a single view is never handled both ways within one
        // call.
        if (ViewTransformAnimation.compatMode)
            return ViewTransformAnimation.getInstance(view).getX();
        else
            return view.getX();
    }

    public static void setAlpha(View view, float alpha) {
        if (ViewTransformAnimation.compatMode)
            ViewTransformAnimation.getInstance(view).setAlpha(alpha);
        else
            view.setAlpha(alpha);
    }

}
