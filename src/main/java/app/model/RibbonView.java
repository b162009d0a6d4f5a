package app.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Corner ribbon: a filled triangle with a rounded top-right corner and a label rotated 45 degrees
 * along it.
 */
public class RibbonView extends View
{
    public final Paint fillPaint;
    public final Paint textPaint;
    public final Path ribbonPath;
    public boolean compact;
    public String label;

    public RibbonView(Context ctx,  boolean compact) {
        super(ctx);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ribbonPath = new Path();
        this.label = "NOVÉ";
        this.compact = compact;
        setupPaints();
    }

    public final float dp( float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    public final void setupPaints() {
        fillPaint.setColor(Color.parseColor("#f02754"));
        fillPaint.setStyle(Paint.Style.FILL);
        if (!compact) {
            // Only the full-size ribbon softens its corners with a 5dp path effect.
            CornerPathEffect rounded = new CornerPathEffect(dp(5f));
            fillPaint.setPathEffect(rounded);
        }
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(dp(compact ? 7f : 11f));
    }

    @Override
    public void onDraw( Canvas c) {
        super.onDraw(c);
        int w = getWidth();
        int h = getHeight();
        // Length of the curved corner cut; for example 20dp at density 2 gives 40px.
        float cut = dp(compact ? 10f : 20f);
        ribbonPath.reset();
        ribbonPath.moveTo(0f, 0f);
        ribbonPath.lineTo(w - cut, 0f);
        // Curves from the top edge into the right edge, using the top-right corner as the control
        // point.
        ribbonPath.quadTo(w, 0f, w, cut);
        ribbonPath.lineTo(w, h);
        // Closing back to the origin gives the diagonal edge from bottom-right to top-left.
        ribbonPath.close();
        c.drawPath(ribbonPath, fillPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Half the ascent-plus-descent sum; subtracting it centres the text vertically on ty.
        float yOff = (fm.ascent + fm.descent) / 2f;
        // The anchor sits right of centre and above middle so the rotated text falls inside the
        // triangle.
        float tx = w * 0.62f;
        float ty = h * 0.38f;
        c.save();
        c.rotate(45f, tx, ty);
        c.drawText(label, tx, ty - yOff, textPaint);
        c.restore();
    }

    public void setColor( int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        this.label = text;
        invalidate();
    }
}
