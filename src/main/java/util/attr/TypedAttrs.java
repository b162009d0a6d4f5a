/*
 * Reads attributes of an XML-inflated resource: each getter first asks the parser whether the
 * attribute is present in the Android namespace and returns the default or null when it is not,
 * otherwise it reads the TypedArray at the given index. obtainStyledAttributes chooses the
 * theme-aware path when a theme is given. The color-list and complex-color getters accept either a
 * literal color or a reference to a color resource.
 */
package util.attr;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.content.res.ColorStateListInflaterCompat;
import androidx.core.content.res.ComplexColorCompat;

import org.xmlpull.v1.XmlPullParser;

public class TypedAttrs {
    private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";

    public static TypedArray obtainStyledAttributes(Resources resources, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // With no theme the values are read without styling; otherwise defStyleAttr and
        // defStyleRes are both 0, so no default style applies.
        return theme == null ? resources.obtainAttributes(set, attrs) : theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    public static int getIntAttr(TypedArray a, XmlPullParser parser, String name, int index, int defaultValue) {
        // Presence is judged from the parser, not the TypedArray, so a value that only a theme or
        // style supplies still yields the default.
        return !hasAttribute(parser, name) ? defaultValue : a.getInt(index, defaultValue);
    }

    public static float getFloatAttr(TypedArray a, XmlPullParser parser, String name, int index, float defaultValue) {
        return !hasAttribute(parser, name) ? defaultValue : a.getFloat(index, defaultValue);
    }

    public static int getColorAttr(TypedArray a, XmlPullParser parser, String name, int index, int defaultValue) {
        return !hasAttribute(parser, name) ? defaultValue : a.getColor(index, defaultValue);
    }

    public static boolean getBooleanAttr(TypedArray a, XmlPullParser parser, String name, int index, boolean defaultValue) {
        return !hasAttribute(parser, name) ? defaultValue : a.getBoolean(index, defaultValue);
    }

    public static int getResourceIdAttr(TypedArray a, XmlPullParser parser, String name, int index, int defaultValue) {
        return !hasAttribute(parser, name) ? defaultValue : a.getResourceId(index, defaultValue);
    }

    public static TypedValue peekAttrValue(TypedArray a, XmlPullParser parser, String name, int index) {
        // Returns null both when the attribute is absent and when peekValue finds nothing at the
        // index.
        return !hasAttribute(parser, name) ? null : a.peekValue(index);
    }

    public static String getStringAttr(TypedArray a, XmlPullParser parser, String name, int index) {
        return !hasAttribute(parser, name) ? null : a.getString(index);
    }

    public static ColorStateList getColorStateListAttr(TypedArray a, XmlPullParser parser, Resources.Theme theme, String name, int index) {
        if (!hasAttribute(parser, name)) {
            return null;
        }
        TypedValue value = new TypedValue();
        a.getValue(index, value);
        // A theme reference that stayed unresolved cannot become a list here, so it throws instead
        // of returning null.
        if (value.type == TypedValue.TYPE_ATTRIBUTE) throw new UnsupportedOperationException("Failed to resolve attribute at index " + index + ": " + value);

        // A literal color such as #ff0000 becomes a single-color list; anything else is taken as a
        // color resource reference and inflated with the theme.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return colorStateListFromValue(value);
        } else {
            return ColorStateListInflaterCompat.inflate(a.getResources(), a.getResourceId(index, 0), theme);
        }
    }

    public static ColorStateList colorStateListFromValue(TypedValue value) {
        return ColorStateList.valueOf(value.data);
    }

    public static ComplexColorCompat getComplexAttr(TypedArray a, XmlPullParser parser, Resources.Theme theme, String name, int index, int defaultColor) {
        if (!hasAttribute(parser, name)) {
            return ComplexColorCompat.from(defaultColor);
        }
        TypedValue value = new TypedValue();
        a.getValue(index, value);
        // A literal color is wrapped directly; otherwise the referenced resource is inflated.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return ComplexColorCompat.from(value.data);
        } else {
            ComplexColorCompat complexColor = ComplexColorCompat.inflate(a.getResources(), a.getResourceId(index, 0), theme);
            // A null inflation result falls back to the default color, so this method never
            // returns null.
            return complexColor != null ? complexColor : ComplexColorCompat.from(defaultColor);
        }
    }

    /**
     * Only the Android namespace is checked, so attributes written in any other namespace count as
     * absent.
     */
    public static boolean hasAttribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue(NAMESPACE, name) != null;
    }
}
