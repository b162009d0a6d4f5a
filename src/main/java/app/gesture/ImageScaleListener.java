/*
 * Callback for a scale event on an ImageView at an x, y point.
 */
package app.gesture;

import android.widget.ImageView;

public interface ImageScaleListener {
	public abstract void onImageScale(ImageView imageView, float x, float y);
}
