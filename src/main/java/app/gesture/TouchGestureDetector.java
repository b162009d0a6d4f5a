/*
 * Turns raw touch events into drag, fling and pinch-scale callbacks on a GestureListener.
 * onTouchEvent feeds each event first to a ScaleGestureDetector and then to handleTouch.
 * handleTouch tracks one active pointer, its last position and a VelocityTracker across a down,
 * move and up sequence. Dragging starts only once movement from the last position reaches the
 * touch slop, and drags are suppressed while a scale is in progress. On lift-up, a fling is
 * reported when the tracked speed on either axis reaches the system minimum.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class TouchGestureDetector {
	public final ScaleGestureDetector scaleDetector;
	public GestureListener listener;

	/**
	 * A value of -1 means no pointer is active; activePointerIndex is recomputed from this id
	 * after every event.
	 */
	public int activePointerId = -1;
	public int activePointerIndex = 0;

	public float lastX;
	public float lastY;
	public final float touchSlop;
	public final float minimumFlingVelocity;
	public VelocityTracker velocityTracker;
	public boolean dragging;

	public TouchGestureDetector(Context context, GestureListener listener) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
		this.listener = listener;

		// Scale callbacks pass straight to the listener. onScaleBegin returns true so the detector
		// keeps reporting the gesture, and a NaN or infinite factor is dropped.
		ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scaleFactor = detector.getScaleFactor();

				// Ignore invalid scale factors.
				if(Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor))
					return false;

				TouchGestureDetector.this.listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector)
			{
			}
		};
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
	}

	/**
	 * If reading at the stored index throws for this event, the event's first pointer is used
	 * instead; getActiveY below does the same.
	 */
	public final float getActiveX(MotionEvent ev) {
		try {
			return ev.getX(activePointerIndex);
		} catch (Exception e) {
			return ev.getX();
		}
	}

	public final float getActiveY(MotionEvent ev) {
		try {
			return ev.getY(activePointerIndex);
		} catch (Exception e) {
			return ev.getY();
		}
	}

	public boolean isDragging() {
		return dragging;
	}

	public boolean isScaling() {
		return scaleDetector.isInProgress();
	}

	/**
	 * The scale detector sees every event before drag handling, so isScaling already reflects this
	 * event. An IllegalArgumentException from either step is treated as handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		try {
			scaleDetector.onTouchEvent(event);
			return handleTouch(event);
		} catch (final IllegalArgumentException e) {
			return true; // handled
		}
	}

	public final boolean handleTouch(MotionEvent ev) {
		try {
			final int action = ev.getAction();
			switch(action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					// Each new gesture takes the first pointer and a fresh tracker. Dragging is
					// reset so the slop test applies again.
					activePointerId = ev.getPointerId(0);
					velocityTracker = VelocityTracker.obtain();
					if (null != velocityTracker) {
						velocityTracker.addMovement(ev);
					}
					lastX = getActiveX(ev);
					lastY = getActiveY(ev);
					dragging = false;
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					// lastX and lastY also stay unchanged while scaling, so the first move after a
					// pinch is measured from the last position before the pinch.
					if (!isScaling()) { // don't allow onDrag if scale is happening
						final float x = getActiveX(ev);
						final float y = getActiveY(ev);
						final float dx = x - lastX, dy = y - lastY;

						// lastX and lastY are not updated until the slop is passed, so small moves
						// add up from the down point. Example: with slop 8, dx 6 and dy 8 give a
						// length of 10, which starts the drag.
						if (!dragging) {
							// Use Pythagoras to see if drag length is larger than
							// touch slop
							dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
						}

						if (dragging) {
							if (!isScaling()) { // don't allow onDrag if scale is happening
								listener.onDrag(dx, dy);
								lastX = x;
								lastY = y;

								if (null != velocityTracker) {
									velocityTracker.addMovement(ev);
								}
							}
						}
					}
					break;
				}

				case MotionEvent.ACTION_UP: {
					activePointerId = -1;
					if (dragging && !isScaling()) {
						if (null != velocityTracker) {
							lastX = getActiveX(ev);
							lastY = getActiveY(ev);

							// Compute velocity in pixels per second
							velocityTracker.addMovement(ev);
							velocityTracker.computeCurrentVelocity(1000);

							final float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();

							// Either axis alone can trigger the fling. Velocities are negated
							// before reaching the listener, so a rightward swipe at +1200 px/s
							// arrives as -1200.
							if (Math.max(Math.abs(vX), Math.abs(vY)) >= minimumFlingVelocity) {
								listener.onFlingVelocity(lastX, lastY, -vX, -vY);
							}
						}
					}

					// The tracker is recycled on every up, fling or not, and a new one comes from
					// the next down.
					if (null != velocityTracker) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
					break;
				}

				case MotionEvent.ACTION_CANCEL: {
					activePointerId = -1;
					if (null != velocityTracker) {
						velocityTracker.recycle();
						velocityTracker = null;
					}
					break;
				}

				case MotionEvent.ACTION_POINTER_UP: {
					// ViewUtils takes the index of the pointer that lifted from the action's
					// second byte.
					final int pointerIndex = ViewUtils.getPointerIndex(ev.getAction());
					final int pointerId = ev.getPointerId(pointerIndex);

					if (pointerId == activePointerId) {
						// This was our active pointer going up. Choose a new
						// active pointer and adjust accordingly.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						// If index 0 lifted, pointer 1 takes over, otherwise pointer 0. lastX and
						// lastY jump to the new pointer so the next move gives no false delta.
						activePointerId = ev.getPointerId(newPointerIndex);
						lastX = ev.getX(newPointerIndex);
						lastY = ev.getY(newPointerIndex);
					}
					break;
				}
			}

			// This runs after every action so the next event's getActiveX and getActiveY use the
			// current index. With no active pointer it looks up pointer id 0.
			activePointerIndex = ev.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);

		} catch (Exception e) {
		}
		// Every event is reported as consumed, and any exception raised while handling it is
		// swallowed.
		return true;
	}
}
