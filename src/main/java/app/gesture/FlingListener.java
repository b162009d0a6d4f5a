/*
 * Callback for a fling between two motion events with x and y velocities, returning a boolean.
 */
package app.gesture;

import android.view.MotionEvent;

public interface FlingListener {
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
