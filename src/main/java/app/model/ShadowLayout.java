package app.model;

import android.content.Context;
import android.widget.LinearLayout;

public class ShadowLayout extends LinearLayout {
    public ShadowLayout(Context context) {
        super(context);
    }
}
