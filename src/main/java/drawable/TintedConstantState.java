/*
 * Shared state for a tinted drawable wrapper: it carries the wrapped drawable's own state along
 * with a tint list, a tint mode and changing flags, and creates wrapper drawables from that state.
 */
package drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class TintedConstantState extends Drawable.ConstantState {
    public int changingFlags;

    public ColorStateList tintList = null;
    public PorterDuff.Mode tintMode = TintedDrawableWrapper.DEFAULT_TINT_MODE;
    public Drawable.ConstantState wrappedState;

    public TintedConstantState(TintedConstantState state) {
        // A null source keeps the defaults; otherwise the references are shared with the source,
        // not copied.
        if (state != null) {
            changingFlags = state.changingFlags;
            wrappedState = state.wrappedState;
            tintList = state.tintList;
            tintMode = state.tintMode;
        }
    }

    public boolean hasWrappedState() {
        return wrappedState != null;
    }

    @Override
    public int getChangingConfigurations() {
        return changingFlags | (wrappedState != null ? wrappedState.getChangingConfigurations()
                : 0);
    }

    @Override
    public Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources res) {
        // API level 21 and above gets the Api21 wrapper; both wrappers receive this state and the
        // given resources, which newDrawable() passes as null.
        if (Build.VERSION.SDK_INT >= 21) {
            return new TintedDrawableWrapperApi21(this, res);
        }
        return new TintedDrawableWrapper(this, res);
    }
}
