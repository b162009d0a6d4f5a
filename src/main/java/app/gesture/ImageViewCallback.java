/*
 * Callback interface whose single method is handed an ImageView.
 */
package app.gesture;

import android.widget.ImageView;

public interface ImageViewCallback {
	public void onImageView(ImageView imageView);
}
