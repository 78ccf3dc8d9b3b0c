// Stand-in for the almeros multitouch RotateGestureDetector: follows two fingers and reports the turn of the line between them.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {

    /**
     * This stub's listener has only onRotate; the almeros listener also has onRotateBegin and
     * onRotateEnd, which nothing here calls.
     */
    public interface OnRotateGestureListener {
        /**
         * Called on each move of two fingers. Returning true takes the delta as handled, so the
         * next delta is measured from here; false lets it add up.
         */
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener listener;
    private boolean inProgress;
    private double prevAngle, currAngle;

    /**
     * The context is unused in this stub, whereas the almeros detector reads its edge slop from
     * the context's ViewConfiguration.
     */
    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                prevAngle = currAngle = angleOf(event);
                inProgress = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (inProgress && event.getPointerCount() >= 2) {
                currAngle = angleOf(event);
                if (listener.onRotate(this)) {
                    prevAngle = currAngle;
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            inProgress = false;
            break;
        }
        return true;
    }

    /**
     * Degrees the line between the fingers has turned since the last handled onRotate,
     * counter-clockwise on screen positive, in (-180, 180].
     */
    public float getRotationDegreesDelta() {
        double delta = prevAngle - currAngle;
        while (delta > 180) delta -= 360;
        while (delta <= -180) delta += 360;
        return (float) delta;
    }

    /** Screen angle of the line from the first finger to the second; y grows downwards. */
    private static double angleOf(MotionEvent event) {
        return Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
