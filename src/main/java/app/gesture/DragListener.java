/*
 * Callback interface with one method taking a pair of float drag deltas.
 */
package app.gesture;

public interface DragListener {
	public abstract void onDrag(float dx, float dy);
}
