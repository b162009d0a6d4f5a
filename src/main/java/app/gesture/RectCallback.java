/*
 * Callback interface that receives an updated RectF of image coordinates.
 */
package app.gesture;

import android.graphics.RectF;

public interface RectCallback {
	public void onRectUpdate(RectF imageCoords);
}
