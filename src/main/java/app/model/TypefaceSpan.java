/*
 * A text span that draws and measures its text with a given Typeface.
 */
package app.model;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

    public final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
    	applyTypeface(p, typeface);
    	
    }

    @Override
    public void updateDrawState(TextPaint tp) {
    	applyTypeface(tp, typeface);
    }

    public static void applyTypeface(Paint paint, Typeface tf) {
    	
    	
    	
    	paint.setTypeface(tf);

    }



}
