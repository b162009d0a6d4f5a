package app.gesture;

import android.widget.ImageView;

/**
 * Convenience class for working with Views
 */
public class ViewUtils
{
    /**
     * Extracts the pointer index packed into the second byte of a touch action.
     *
     * @param rawIndex the raw action from the event
     * @return the pointer index
     */
    public static int getPointerIndex(final int rawIndex)
    {
        // Matches ACTION_POINTER_INDEX_MASK and ACTION_POINTER_INDEX_SHIFT. For example, 0x0106
        // (pointer up for the second pointer) gives index 1.
        return (rawIndex & 0xff00) >> 8;
    }

    /**
     * Returns true if the {@link ImageView} has a drawable on it.
     *
     * @param imageView The ImageView to check
     * @return whether the drawable is null or not.
     */
    public static boolean hasDrawable(ImageView imageView) {
        return imageView.getDrawable() != null;
    }
}
