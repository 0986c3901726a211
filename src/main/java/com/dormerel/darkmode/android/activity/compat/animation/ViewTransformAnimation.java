/*
 * Emulates per-view alpha and transform properties by attaching a zero-length, fill-after
 * Animation to each view. getInstance keeps one animation per view in a weak map and reattaches it
 * when the view has lost it. setAlpha stores the value and invalidates the view, and
 * applyTransformation turns the stored fields into an alpha and a matrix each time the animation
 * is applied. prepareMatrix combines rotation, scale and translation around a pivot.
 */
package com.dormerel.darkmode.android.activity.compat.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class ViewTransformAnimation extends Animation {

    /**
     * True on devices older than Honeycomb, where view properties are emulated
     * through this animation.
     */
    public static boolean compatMode =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Weak keys let views be collected; each animation holds its view only through a
     * WeakReference, so a map value never keeps its own key reachable.
     */
    private static final WeakHashMap<View, ViewTransformAnimation> instances =
            new WeakHashMap<View, ViewTransformAnimation>();

    public static ViewTransformAnimation getInstance(View view) {
        ViewTransformAnimation anim = instances.get(view);

        Animation existingAnim = view.getAnimation();
        // A new animation is built when none is cached or when a different animation now sits on
        // the view; the constructor attaches it itself.
        if ((anim == null) || (anim != existingAnim && existingAnim != null)) {
            anim = new ViewTransformAnimation(view);
            instances.put(view, anim);
        }
        else if (existingAnim == null) {
            // The cached animation is reattached when the view's animation was cleared, so stored
            // values take effect again.
            view.setAnimation(anim);
        }

        return anim;
    }


    private final WeakReference<View> viewRef;

    private final Camera camera = new Camera();

    private float alpha = 1f;

    private float scaleX = 1f, scaleY = 1f;

    private float rotationX, rotationY, rotationZ;
    private float translationX, translationY;
    private float pivotX, pivotY; // pivot values are in pixels
    private boolean usePivot;

    private ViewTransformAnimation(View view) {
        // Zero duration with fill-after keeps the transformation applied after its single frame,
        // turning the animation into persistent view state.
        setDuration(0);
        setFillAfter(true);

        // the view keeps a strong reference to this animation
        view.setAnimation(this);

        this.viewRef = new WeakReference<View>(view);
    }

    private RectF tempRect0 = new RectF();
    private RectF tempRect1 = new RectF();
    private Matrix tempMatrix = new Matrix();

    private void prepareMatrix(Matrix matrix, View view) {
        // rotate, scale and translate around the pivot (view center by default)

        final float width = view.getWidth();
        final float height = view.getHeight();

        // Without an explicit pivot the view centre is used, e.g. a 200 by 100 view pivots at
        // (100, 50).
        final float px = (usePivot) ? pivotX : width / 2f;
        final float py = (usePivot) ? pivotY : height / 2f;

        final float x = rotationX;
        final float y = rotationY;
        final float z = rotationZ;

        if ((x != 0) || (y != 0) || (z != 0)) {

            final Camera camera = this.camera;

            camera.save();

            camera.rotateX(x);
            camera.rotateY(y);
            camera.rotateZ(-z);

            camera.getMatrix(matrix);

            camera.restore();

            // Moving the pivot to the origin before the camera rotation and back afterwards makes
            // the rotation turn around the pivot.
            matrix.preTranslate(-px, -py);
            matrix.postTranslate(px, py);
        }

        final float sX = scaleX;
        final float sY = scaleY;

        if ((sX != 1f) || (sY != 1f)) {

            matrix.postScale(sX, sY);
            // This shift keeps the pivot fixed while scaling: width 100, px 50, sX 2 gives
            // -(50/100)*(200-100) = -50.
            matrix.postTranslate(
                    -(px / width) * ((sX * width) - width),
                    -(py / height) * ((sY * height) - height)
            );
        }

        // Translation is added last, in pixels, after rotation and scale.
        matrix.postTranslate(translationX, translationY);
    }

    public float getX() {
        final View view = this.viewRef.get();

        if (view == null) return 0f;

        // The emulated X is the layout left plus translationX, and 0 once the view has been
        // collected.
        return view.getLeft() + translationX;
    }

    public void setAlpha(float alpha) {
        // An unchanged value skips the invalidate, so no redraw is requested.
        if (this.alpha != alpha) {
            this.alpha = alpha;

            final View view = this.viewRef.get();
            if (view != null) view.invalidate();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        final View view = this.viewRef.get();

        if (view != null) {

            transformation.setAlpha(this.alpha);
            prepareMatrix(transformation.getMatrix(), view);
        }
    }

}
