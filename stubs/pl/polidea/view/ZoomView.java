/*
 * Stand-in for pl.polidea.view.ZoomView, a zoom-view library that no package registry serves.
 * Written from the app's calls alone: a FrameLayout that pinch-zooms and pans its one child and
 * reports the zoom through getZoom() (1.0 = not zoomed).
 */
package pl.polidea.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

public class ZoomView extends FrameLayout {
    private static final float MAX_ZOOM = 4.0f;

    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1.0f;
    // top-left corner of the visible part, in the child's coordinates
    private float panX;
    private float panY;
    private float lastX;
    private float lastY;
    private boolean multiTouch;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public float getZoom() {
        return zoom;
    }

    /** Sets the zoom, keeping the point (x, y) of the view where it is. */
    void zoomAround(float newZoom, float x, float y) {
        newZoom = Math.max(1.0f, Math.min(MAX_ZOOM, newZoom));
        float childX = panX + x / zoom;
        float childY = panY + y / zoom;
        zoom = newZoom;
        panX = childX - x / zoom;
        panY = childY - y / zoom;
        clampPan();
        invalidate();
    }

    private void clampPan() {
        panX = Math.max(0, Math.min(getWidth() - getWidth() / zoom, panX));
        panY = Math.max(0, Math.min(getHeight() - getHeight() / zoom, panY));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            multiTouch = false;
        }
        if (ev.getPointerCount() > 1 && !multiTouch) {
            // two fingers zoom both pages together: the child's own gesture is cancelled
            multiTouch = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (multiTouch) {
            return true;
        }
        if (zoom > 1.0f && action == MotionEvent.ACTION_MOVE) {
            panX -= (ev.getX() - lastX) / zoom;
            panY -= (ev.getY() - lastY) / zoom;
            clampPan();
            invalidate();
        }
        lastX = ev.getX();
        lastY = ev.getY();
        if (zoom > 1.0f && action == MotionEvent.ACTION_MOVE) {
            return true;
        }
        MotionEvent mapped = MotionEvent.obtain(ev);
        mapped.setLocation(panX + ev.getX() / zoom, panY + ev.getY() / zoom);
        boolean handled = super.dispatchTouchEvent(mapped);
        mapped.recycle();
        return handled || zoom > 1.0f;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(zoom, zoom);
        canvas.translate(-panX, -panY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
