/*
 * Shows handwriting by routing touch events into a KMHandwritingHelper and painting its bitmap,
 * with any pending erase path drawn on top in grey. The helper's canvas is sized to the view after
 * window focus or at the first touch, whichever comes first, since both check isInited. Setters
 * forward to the helper, and undo, redo and mistouch handling are reached through the protected
 * field.
 */
package com.briribex.handwriting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

public class KMWritingView extends View {
    private Context mContext;
    protected KMHandwritingHelper handwritingHelper;
    private Paint erasePathPaint;
    private int erasePathColor = Color.GRAY;

    public KMWritingView(Context context) {
        super(context);
        initView(context);
    }

    public KMWritingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public KMWritingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        setWillNotDraw(false);

        handwritingHelper = new KMHandwritingHelper();

        erasePathPaint = new Paint();
        erasePathPaint.setColor(erasePathColor);
        erasePathPaint.setStyle(Paint.Style.STROKE);
        erasePathPaint.setStrokeCap(Paint.Cap.ROUND);
        erasePathPaint.setStrokeJoin(Paint.Join.ROUND);
        erasePathPaint.setAntiAlias(true);
        erasePathPaint.setStrokeMiter(1f);
        // 60 matches the helper's default erase width, so the preview matches the cleared strip
        // until setEraseWidth changes both.
        erasePathPaint.setStrokeWidth(60f);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Posted to the message queue; initCanvas ignores a zero size, leaving a later touch
            // to retry.
            post(() -> {
                // init canvas
                if (handwritingHelper != null && !handwritingHelper.isInited()) {
                    handwritingHelper.initCanvas(getWidth(), getHeight());
                }
            });
        }
    }

    public void setDrawMode(KMHandwritingHelper.DrawMode drawMode) {
        if (handwritingHelper != null) handwritingHelper.setDrawMode(drawMode);
    }

    public void setDrawEffect(KMHandwritingHelper.DrawEffect drawEffect) {
        if (handwritingHelper != null) handwritingHelper.setDrawEffect(drawEffect);
    }

    public KMHandwritingHelper.DrawMode getDrawMode() {
        if (handwritingHelper != null) return handwritingHelper.getDrawMode();
        else return KMHandwritingHelper.DrawMode.DRAW;
    }

    public void setPenWidth(float penWidth) {
        if (handwritingHelper != null) handwritingHelper.setPenWidth(penWidth);
    }

    public void setEraseWidth(float eraseWidth) {
        if (handwritingHelper != null) handwritingHelper.setEraseWidth(eraseWidth);
        // Keeps the preview stroke as wide as the strip the helper will clear.
        erasePathPaint.setStrokeWidth(eraseWidth);
    }

    public void setColor(int color) {
        if (handwritingHelper != null) handwritingHelper.setColor(color);
    }

    public void setAlpha(int alpha) {
        if (handwritingHelper != null) handwritingHelper.setAlpha(alpha);
    }

    public void clean() {
        if (handwritingHelper != null) handwritingHelper.clean();
        // The helper is left uninitialised, so the next touch or focus gain allocates a new
        // bitmap.
        invalidate();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (handwritingHelper == null) return false;
        if (!handwritingHelper.isInited()) {
            // Initialises on demand if no earlier focus callback managed to.
            handwritingHelper.initCanvas(getWidth(), getHeight());
        }

        // ACTION_CANCEL, as when a parent takes over the gesture, ends the stroke like
        // ACTION_UP, so it is finished and kept in the undo history.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Pressure and altitude are always passed as -1 to the native processor.
                handwritingHelper.onDown(event.getX(), event.getY(), -1, -1);
                break;
            case MotionEvent.ACTION_MOVE:
                // Redraws only when the helper reports new output; erase moves always report true,
                // so the preview follows the finger.
                if (handwritingHelper.onMove(event.getX(), event.getY(), -1, -1))
                    invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (handwritingHelper.onUp(event.getX(), event.getY(), -1, -1))
                    invalidate();
                break;
        }
        // Returning true for every event, including ones not handled above, keeps the rest of the
        // gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (handwritingHelper == null) return;
        // get cache bitmap
        Bitmap bitmap = handwritingHelper.getBitmap();
        // After clean the bitmap is null until the next initCanvas, so nothing is drawn then.
        if (bitmap != null && !bitmap.isRecycled())
            canvas.drawBitmap(bitmap, 0, 0, null);
        // get erasePath
        Path erasePath = handwritingHelper.getErasePath();
        // The erase path is non-empty only between an erase onDown and its onUp.
        if (erasePath != null && !erasePath.isEmpty())
            canvas.drawPath(erasePath, erasePathPaint);
    }

    public boolean isBlank() {
        if (handwritingHelper != null) {
            RectF area = handwritingHelper.getArea();
            // getArea is empty when nothing has been drawn, and never null. An area at most 2
            // pixels wide or tall counts as blank.
            return area == null || Math.abs(area.width()) <= 2f || Math.abs(area.height()) <= 2f;
        }
        return true;
    }

    public Bitmap getBitmap() {
        if (handwritingHelper == null) return null;
        // Returns the helper's own bitmap object, which later strokes keep changing.
        return handwritingHelper.getBitmap();
    }
}
