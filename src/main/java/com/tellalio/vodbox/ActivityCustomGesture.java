/*
 * Watches every touch on the screen for a sideways fling without consuming it, then reports the
 * fling through onCustomGesture. Subclasses override that hook; the default only logs the gesture
 * code.
 */
package com.tellalio.vodbox;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import util.Logger;

/**
 * Base screen that turns a horizontal fling into onCustomGesture: 3 for a fling to the left, 4
 * for a fling to the right.
 */
public class ActivityCustomGesture extends Activity {

    private GestureDetector gestureDetector = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Built on the first dispatched touch and reused for every later one.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    float dx = e2.getX() - e1.getX();
                    // A fling counts only if it moves more than 100 pixels sideways and more
                    // sideways than vertically. For example, dx -150 with dy 40 gives 3, and dx 80
                    // gives nothing.
                    if (Math.abs(dx) > 100 && Math.abs(dx) > Math.abs(e2.getY() - e1.getY())) {
                        onCustomGesture((dx < 0) ? 3 : 4, e1.getX(), e1.getY(), e2.getX(), e2.getY());
                        return true;
                    }
                    return false;
                }
            });
        }
        // The detector only observes and its result is ignored. The event still goes through
        // normal dispatch, so the screen's views receive every touch, including the fling.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Hook for subclasses. It receives the gesture code and the points where the fling began and
     * ended.
     */
    public void onCustomGesture(int gesture, float start_x, float start_y, float end_x, float end_y) {
        Logger.log(true, "ActivityCustomGesture", "onCustomGesture: " + gesture);
    }
}
