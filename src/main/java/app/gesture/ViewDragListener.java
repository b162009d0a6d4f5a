/*
 * Callback interface reporting a drag of a given View by dx and dy.
 */
package app.gesture;

import android.view.View;

public interface ViewDragListener {
	public abstract void onViewDrag(View scrollView, float dx, float dy);
}
