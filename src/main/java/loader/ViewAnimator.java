package loader;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

import app.gesture.GestureListener;
import app.gesture.TouchGestureDetector;
import app.gesture.ViewUtils;

/**
 * Pinch-zoom, pan and fling for an ImageView. The base matrix fits the drawable into the view;
 * the user's zoom and pan live in the supplementary matrix applied on top of it, clamped so the
 * image never leaves the view. Touches reach it through TouchGestureDetector; a double tap steps
 * between the two scales and a single tap goes on to the view's own click handling.
 */
public class ViewAnimator implements GestureListener, View.OnTouchListener, View.OnLayoutChangeListener {
    public static final float MIN_SCALE = 1f;
    public static final float MAX_SCALE = 3f;

    public final ImageView imageView;
    public final TouchGestureDetector detector;
    public final GestureDetector tapDetector;
    public final Matrix baseMatrix = new Matrix();
    public final Matrix suppMatrix = new Matrix();
    public final Matrix drawMatrix = new Matrix();
    public final RectF displayRect = new RectF();
    public final float[] values = new float[9];
    public final OverScroller scroller;
    // Whether the image's left and right edges touch the view's, so the pager may take the swipe.
    public boolean atLeftEdge = true;
    public boolean atRightEdge = true;
    public int flingX;
    public int flingY;

    public final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.isFinished() || !scroller.computeScrollOffset()) return;
            int x = scroller.getCurrX(), y = scroller.getCurrY();
            suppMatrix.postTranslate(flingX - x, flingY - y);
            checkAndDisplayMatrix();
            flingX = x;
            flingY = y;
            imageView.postOnAnimation(this);
        }
    };

    public ViewAnimator(ImageView imageView) {
        this.imageView = imageView;
        scroller = new OverScroller(imageView.getContext());
        detector = new TouchGestureDetector(imageView.getContext(), this);
        tapDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // up to the largest scale, and from it back to the fitted one
                float target = getScale() < MAX_SCALE - 0.01f ? MAX_SCALE : MIN_SCALE;
                onScale(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return imageView.performClick();
            }
        });
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
    }

    /**
     * Fits the current drawable into the view again and applies the current zoom and pan on top.
     */
    public void R() {
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        Drawable d = imageView.getDrawable();
        float w = viewWidth(), h = viewHeight();
        if (d == null || w <= 0 || h <= 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        baseMatrix.reset();
        if (dw > 0 && dh > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }
        baseMatrix.postTranslate(imageView.getPaddingLeft(), imageView.getPaddingTop());
        checkAndDisplayMatrix();
    }

    public int viewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    public int viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    public float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /**
     * The drawable's bounds as drawn now, in view coordinates, or null without a drawable.
     */
    public RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) return null;
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /**
     * Moves the supplementary matrix so that an image smaller than the view is centred and a
     * larger one leaves no gap at its edges, then draws with base times supplementary matrix.
     */
    public void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect == null) return;
        float left = imageView.getPaddingLeft(), top = imageView.getPaddingTop();
        float w = viewWidth(), h = viewHeight();
        float dx = 0, dy = 0;
        if (rect.height() <= h) dy = top + (h - rect.height()) / 2 - rect.top;
        else if (rect.top > top) dy = top - rect.top;
        else if (rect.bottom < top + h) dy = top + h - rect.bottom;
        if (rect.width() <= w) dx = left + (w - rect.width()) / 2 - rect.left;
        else if (rect.left > left) dx = left - rect.left;
        else if (rect.right < left + w) dx = left + w - rect.right;
        atLeftEdge = rect.left + dx >= left - 0.5f;
        atRightEdge = rect.right + dx <= left + w + 0.5f;
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!ViewUtils.hasDrawable(imageView)) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Keeps the pager out until a drag shows that the image is at its edge.
            ViewParent parent = v.getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            scroller.forceFinished(true);
        }
        tapDetector.onTouchEvent(event);
        return detector.onTouchEvent(event);
    }

    @Override
    public void onDrag(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();
        ViewParent parent = imageView.getParent();
        if (parent != null && !detector.isScaling()
                && ((atLeftEdge && atRightEdge) || (atLeftEdge && dx >= 1f) || (atRightEdge && dx <= -1f))) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public void onFlingVelocity(float x, float y, float vX, float vY) {
        RectF rect = getDisplayRect();
        if (rect == null) return;
        int w = viewWidth(), h = viewHeight();
        int startX = Math.round(imageView.getPaddingLeft() - rect.left), startY = Math.round(imageView.getPaddingTop() - rect.top);
        int maxX = rect.width() > w ? Math.round(rect.width() - w) : startX;
        int maxY = rect.height() > h ? Math.round(rect.height() - h) : startY;
        scroller.fling(startX, startY, Math.round(vX), Math.round(vY),
                rect.width() > w ? 0 : startX, maxX, rect.height() > h ? 0 : startY, maxY, 0, 0);
        flingX = startX;
        flingY = startY;
        imageView.postOnAnimation(flingStep);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
        suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        checkAndDisplayMatrix();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) R();
    }
}
