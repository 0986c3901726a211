/*
 * Checks ViewPropertyCompat in compat mode on a laid-out view. Setting alpha attaches an animation
 * that applies the value, and the view's own alpha is left alone. getX then reads 10 for a view
 * laid out at left 10 with a platform translationX of 5, so that translation is not counted.
 */
package com.dormerel.darkmode.android.activity.compat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.dormerel.darkmode.android.activity.compat.animation.ViewTransformAnimation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPropertyCompatTest {
    @After
    public void leaveCompatMode() {
        // The flag is static and shared by every test, so it is reset after each one to keep the
        // other tests in normal mode.
        ViewTransformAnimation.compatMode = false;
    }

    @Test
    public void compatModeAppliesAlphaThroughTheAnimationAndReadsXAsLeftPlusItsTranslation() {
        ViewTransformAnimation.compatMode = true;
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(10, 0, 30, 20);
        view.setTranslationX(5);

        ViewPropertyCompat.setAlpha(view, 0.5f);
        Transformation applied = new Transformation();
        // Samples the attached animation at the current time to read the alpha it applies.
        view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), applied);
        assertEquals(0.5f, applied.getAlpha(), 0f);
        // The view's own alpha stays at 1 while the animation carries the 0.5.
        assertEquals(1f, view.getAlpha(), 0f);
        assertEquals(10f, ViewPropertyCompat.getX(view), 0f);
    }
}
