/*
 * Receives drag deltas, fling position and velocity, and scale factor with focus point, as sent by
 * TouchGestureDetector.
 */
package app.gesture;

public interface GestureListener {
	public abstract void onDrag(float dx, float dy);

	public abstract void onFlingVelocity(float x, float y, float vX, float vY);

	public abstract void onScale(float scaleFactor, float focusX, float focusY);
}
