/*
 * Turns two-finger touch events into rotation steps in degrees, passed to a listener. The angle of
 * the line between the two pointers is kept between calls, and each event reports only how far it
 * moved.
 */
package com.tms.smarttaxidriver;

import android.view.MotionEvent;

public class RotationGestureDetector {

    private RotationListener mListener;
    protected float mRotation;

    public interface RotationListener {
        void onRotate(float rotation);
    }

    public RotationGestureDetector(RotationListener listener) {
        mListener = listener;
    }

    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    public void onTouch(MotionEvent event) {

        if (event.getPointerCount() == 2) {

            // When the second finger lands, the baseline is reset, so the first delta is zero
            // rather than a jump from an old angle.
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
                mRotation = rotation(event);

            float rotationDelta = rotation(event) - mRotation;
            mRotation += rotationDelta;
            // A turn across atan2's +/-180 boundary is the short way round, not nearly 360.
            rotationDelta -= 360 * Math.round(rotationDelta / 360);
            mListener.onRotate(rotationDelta);
        }
    }

}
