/*
 * Keeps an offscreen ARGB bitmap of handwriting and records each finished stroke as a flat float
 * array, so undo and redo can clear the bitmap and replay the history. A stroke runs onDown, then
 * onMove calls, then onUp. In pen-stroke effect the native KMLineProcess turns samples into sized
 * points drawn as segments; in normal effect a midpoint-smoothed path is drawn at a fixed width;
 * in erase mode a path is cleared with a CLEAR paint at onUp. initCanvas must run before onDown,
 * since coordinate limiting reads the canvas size.
 */
package com.briribex.handwriting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.ArrayList;

public class KMHandwritingHelper {
    private final static String TAG = KMHandwritingHelper.class.getSimpleName();

    public enum DrawMode {
        DRAW,
        ERASE
    }

    public enum DrawEffect {
        NORMAL, PENSTROKE
    }

    private int color;
    private Paint mPaint;
    private Paint erasePaint;
    private float penWidth = 60f;
    private float eraseWidth = 60f;
    private float halfPenWidth = 30f;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Points returned by the native processor for the latest move or up sample, used only within
     * that call.
     */
    private LPPoint[] lpPoints;
    private KMLineProcess lineProcess;
    /**
     * End of the last drawn segment; onDown sets it to the down point with size 0, pen-stroke
     * drawing advances it to each drawn point, and normal drawing overwrites its x and y in place.
     */
    private LPPoint prePoint = null;
    private DrawMode drawMode = DrawMode.DRAW;
    private DrawEffect drawEffect = DrawEffect.PENSTROKE;
    private Path erasePath, drawNormalTmpPath;
    /**
     * Previous erase sample, used as the control point for the next quadratic segment of
     * erasePath.
     */
    private float oldX, oldY;
    private int canvasWidth, canvasHeight;
    /**
     * isOnMoving turns true once a draw move has produced output and false again at onUp, so
     * onMisTouch only replays when a partial stroke reached the bitmap; erase moves never set it.
     */
    private boolean isInited = false, isOnMoving = false;
    /**
     * Committed strokes in drawing order, newest last. A draw record is -1, then the pen width
     * (normal) or -1 (pen stroke), then alpha, red, green, blue, then x,y pairs (normal) or
     * x,y,size triples (pen stroke). An erase record is the erase width twice, then x,y pairs.
     */
    private ArrayList<Float[]> srcPoints = new ArrayList<>();
    /**
     * Strokes taken off by undo, newest last.
     */
    private ArrayList<Float[]> recoverPoints = new ArrayList<>();
    /**
     * Record of the stroke in progress, built in the layout of srcPoints and copied there by
     * addSrcPoints at onUp.
     */
    private ArrayList<Float> tmpPoints = new ArrayList<>();
    /**
     * Index of the first coordinate in a draw record, after the two flags and four colour
     * channels.
     */
    private int START = 6;
    /**
     * Union of drawn stroke bounds, each point padded by pen width or point size; null until the
     * first draw and after clean, and never shrunk by undo or erase.
     */
    private RectF area;

    public KMHandwritingHelper() {
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        color = Color.RED;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeMiter(1f);
        // SRC replaces covered pixels with the paint colour, alpha included, instead of blending
        // over them.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        erasePaint = new Paint();
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setAntiAlias(true);
        erasePaint.setStrokeMiter(1f);
        // CLEAR makes the pixels the erase path covers fully transparent.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // The native processor gets the default width now; setPenWidth forwards later changes,
        // which apply at the next onDown.
        lineProcess = new KMLineProcess();
        lineProcess.setPenWidth(penWidth);

        erasePath = new Path();
        drawNormalTmpPath = new Path();
    }

    public void initCanvas(int width, int height) {
        // A zero size leaves the helper uninitialised, so a caller can retry once the view has a
        // size.
        if (width == 0 || height == 0) return;
        canvasWidth = width;
        canvasHeight = height;
        // ARGB_8888 keeps an alpha channel, needed for the transparent background, translucent ink
        // and erasing.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.TRANSPARENT);
        isInited = true;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public boolean isInited() {
        return isInited;
    }

    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
        // halfPenWidth is the margin limitPoint keeps from each edge, e.g. width 40 gives 20.
        halfPenWidth = penWidth / 2f;
        lineProcess.setPenWidth(penWidth);
    }

    public void setEraseWidth(float eraseWidth) {
        this.eraseWidth = eraseWidth;
    }

    public void setDrawMode(DrawMode drawMode) {
        this.drawMode = drawMode;
    }

    public void setDrawEffect(DrawEffect drawEffect) {
        this.drawEffect = drawEffect;
    }

    public DrawMode getDrawMode() {
        return drawMode;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        // Stores the full value, alpha included, as mPaint takes it, so replayed strokes match
        // live ones.
        this.color = color;
    }

    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        // Replaces only the top byte: color 0xFFFF0000 with alpha 128 becomes 0x80FF0000, so later
        // records carry the new alpha.
        this.color = (this.color & 0x00ffffff) | (alpha << 24);
    }

    public void clean() {
        if (mCanvas != null)
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // The bitmap is recycled and dropped and isInited goes false, so the next initCanvas
        // builds a fresh one; strokes and both stacks are discarded, leaving undo nothing to
        // restore.
        if (mBitmap != null && !mBitmap.isRecycled())
            mBitmap.recycle();
        mBitmap = null;
        isInited = false;
        area = null;
        srcPoints.clear();
        recoverPoints.clear();
        tmpPoints.clear();
    }

    public boolean onDown(float x, float y, float pressure, float altitude) {
        // limitPoint keeps the point half a pen width inside the canvas, e.g. pen 60 on a 1080
        // wide canvas keeps x within 30 to 1050; the lines below then clamp to the canvas itself.
        x = limitPoint(x, true);
        y = limitPoint(y, false);
        x = Math.max(0, x);
        x = Math.min(canvasWidth, x);
        y = Math.max(0, y);
        y = Math.min(canvasHeight, y);
        // Drops any leftover record from a stroke that never reached onUp.
        tmpPoints.clear();
        if (drawMode == DrawMode.DRAW) {
            lineProcess.onDown(x, y, pressure, altitude);
            tmpPoints.add(-1f); // draw mode flag
            mPaint.setStrokeWidth(penWidth);
            drawNormalTmpPath.reset();
            if (drawEffect == DrawEffect.NORMAL) {
                // Normal records store the pen width in slot 1, which replay uses both as the
                // width and, being non-negative, as the normal-effect marker.
                tmpPoints.add(penWidth);
                tmpPoints.add((float) Color.alpha(color));
                tmpPoints.add((float) Color.red(color));
                tmpPoints.add((float) Color.green(color));
                tmpPoints.add((float) Color.blue(color));
                tmpPoints.add(x);
                tmpPoints.add(y);

                drawNormalTmpPath.moveTo(x, y);
                if (area == null) {
                    area = new RectF(x - penWidth, y - penWidth, x + penWidth, y + penWidth);
                } else {
                    area.union(x - penWidth, y - penWidth, x + penWidth, y + penWidth);
                }
            } else {
                // Pen-stroke records omit the down point; only the triples the native processor
                // returns are stored.
                tmpPoints.add(-1f); // penStroke mode flag
                tmpPoints.add((float) Color.alpha(color));
                tmpPoints.add((float) Color.red(color));
                tmpPoints.add((float) Color.green(color));
                tmpPoints.add((float) Color.blue(color));
            }
            // Start of the first segment or curve in either effect.
            prePoint = new LPPoint(x, y, 0f);
        } else {
            // Erasing only builds erasePath until onUp; the view draws it as a preview meanwhile.
            erasePaint.setStrokeWidth(eraseWidth);
            erasePath.reset();
            erasePath.moveTo(x, y);
            oldX = x;
            oldY = y;
            // The width is written twice so the header is two slots long; replay reads the width
            // from slot 0 and points from slot 2.
            tmpPoints.add(eraseWidth);
            tmpPoints.add(eraseWidth);
            tmpPoints.add(x);
            tmpPoints.add(y);
        }
        return true;
    }

    public boolean onMove(float x, float y, float pressure, float altitude) {
        x = limitPoint(x, true);
        y = limitPoint(y, false);
        x = Math.max(0, x);
        x = Math.min(canvasWidth, x);
        y = Math.max(0, y);
        y = Math.min(canvasHeight, y);

        if (drawMode == DrawMode.DRAW) {
            if (drawEffect == DrawEffect.PENSTROKE) {
                // Each returned point is drawn as a straight segment from the previous one at its
                // own width, which gives the varying thickness.
                lpPoints = lineProcess.onMove(x, y, pressure, altitude);
                if (lpPoints != null && lpPoints.length > 0) {
                    for (LPPoint lpPoint : lpPoints) {
                        if (lpPoint != null) {
                            // draw
                            mPaint.setStrokeWidth(lpPoint.size);
                            if (mCanvas != null)
                                mCanvas.drawLine(prePoint.x, prePoint.y, lpPoint.x, lpPoint.y, mPaint);
                            prePoint = lpPoint;
                            // get area
                            if (area == null) {
                                area = new RectF(lpPoint.x - lpPoint.size,
                                        lpPoint.y - lpPoint.size,
                                        lpPoint.x + lpPoint.size,
                                        lpPoint.y + lpPoint.size);
                            } else {
                                area.union(lpPoint.x - lpPoint.size,
                                        lpPoint.y - lpPoint.size,
                                        lpPoint.x + lpPoint.size,
                                        lpPoint.y + lpPoint.size);
                            }
                            // add point to tmp array
                            tmpPoints.add(lpPoint.x);
                            tmpPoints.add(lpPoint.y);
                            tmpPoints.add(lpPoint.size);
                        }
                    }
                    isOnMoving = true;
                } else {
                    // False when the processor returned nothing, so the view skips the redraw.
                    return false;
                }
            } else {
                // The previous sample is the control point and the midpoint to the new one is the
                // end, e.g. previous (0,0) and new (10,20) curve to (5,10); the whole path is
                // redrawn each move.
                drawNormalTmpPath.quadTo(prePoint.x, prePoint.y, (prePoint.x + x) / 2, (prePoint.y + y) / 2);
                prePoint.x = x;
                prePoint.y = y;

                if (mCanvas != null)
                    mCanvas.drawPath(drawNormalTmpPath, mPaint);

                tmpPoints.add(x);
                tmpPoints.add(y);

                if (area == null) {
                    area = new RectF(x - penWidth, y - penWidth, x + penWidth, y + penWidth);
                } else {
                    area.union(x - penWidth, y - penWidth, x + penWidth, y + penWidth);
                }
                isOnMoving = true;
            }
        } else {
            // Same midpoint smoothing as normal drawing; nothing is cleared until onUp.
            erasePath.quadTo(oldX, oldY, (oldX + x) / 2, (oldY + y) / 2);
            oldX = x;
            oldY = y;
            tmpPoints.add(x);
            tmpPoints.add(y);
        }
        return true;
    }

    public boolean onUp(float x, float y, float pressure, float altitude) {
        isOnMoving = false;

        // The up point is only clamped to the canvas, not held half a pen width inside it.
        x = Math.max(0, x);
        x = Math.min(canvasWidth, x);
        y = Math.max(0, y);
        y = Math.min(canvasHeight, y);

        if (drawMode == DrawMode.DRAW) {
            if (drawEffect == DrawEffect.PENSTROKE) {
                // The up call finishes the native line and yields its last points; KMLineProcess
                // drops its handle afterwards.
                lpPoints = lineProcess.onUp(x, y, pressure, altitude);
                if (lpPoints != null && lpPoints.length > 0) {
                    for (LPPoint lpPoint : lpPoints) {
                        if (lpPoint != null) {
                            // draw
                            mPaint.setStrokeWidth(lpPoint.size);
                            if (mCanvas != null)
                                mCanvas.drawLine(prePoint.x, prePoint.y, lpPoint.x, lpPoint.y, mPaint);
                            prePoint = lpPoint;
                            // get area
                            if (area == null) {
                                area = new RectF(lpPoint.x - lpPoint.size,
                                        lpPoint.y - lpPoint.size,
                                        lpPoint.x + lpPoint.size,
                                        lpPoint.y + lpPoint.size);
                            } else {
                                area.union(lpPoint.x - lpPoint.size,
                                        lpPoint.y - lpPoint.size,
                                        lpPoint.x + lpPoint.size,
                                        lpPoint.y + lpPoint.size);
                            }
                            // add point to tmp array
                            tmpPoints.add(lpPoint.x);
                            tmpPoints.add(lpPoint.y);
                            tmpPoints.add(lpPoint.size);
                        }
                    }
                    // add to srcPoints
                    addSrcPoints(tmpPoints);

                } else {
                    // The stroke is not committed; its segments stay on the bitmap until the next
                    // replay, and onDown clears its record.
                    return false;
                }
            } else {
                // Ends with a straight line to the up point, which replay mirrors with lineTo for
                // the last pair.
                drawNormalTmpPath.lineTo(x, y);

                if (mCanvas != null)
                    mCanvas.drawPath(drawNormalTmpPath, mPaint);

                tmpPoints.add(x);
                tmpPoints.add(y);

                addSrcPoints(tmpPoints);

                if (area == null) {
                    area = new RectF(x - penWidth, y - penWidth, x + penWidth, y + penWidth);
                } else {
                    area.union(x - penWidth, y - penWidth, x + penWidth, y + penWidth);
                }
            }
        } else {
            erasePath.lineTo(x, y);
            if (mCanvas != null)
                mCanvas.drawPath(erasePath, erasePaint);
            // Resetting removes the grey preview the view draws from erasePath.
            erasePath.reset();
            tmpPoints.add(x);
            tmpPoints.add(y);

            addSrcPoints(tmpPoints);
        }
        return true;
    }

    public void onUndo() {
        int len = srcPoints.size();
        if (len <= 0) return;
        // The newest stroke moves to the redo stack and the bitmap is rebuilt from the rest;
        // undoing an erase this way brings back what it cleared.
        Float[] undoPoints = srcPoints.remove(len - 1);
        recoverPoints.add(undoPoints);
        reDrawBitmap();
    }

    public void onRedo() {
        int len = recoverPoints.size();
        if (len <= 0) return;
        // The restored stroke goes back on top and the whole history is replayed, not just that
        // stroke.
        Float[] redoPoints = recoverPoints.remove(len - 1);
        srcPoints.add(redoPoints);
        reDrawBitmap();
    }

    public void onMisTouch() {
        // Drops the partial stroke and replays the committed ones, which removes its pixels; the
        // redo stack is kept.
        if (isOnMoving) {
            tmpPoints.clear();
            reDrawBitmap();
        }
        isOnMoving = false;
    }

    public Path getErasePath() {
        return erasePath;
    }

    public RectF getArea() {
        // Empty (all zero) if no stroke has been drawn since construction or clean, because
        // RectF copies a null area as zeros.
        RectF resRect = new RectF(area);
        resRect.intersect(0, 0, canvasWidth, canvasHeight);
        return resRect;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Reads the canvas size, so initCanvas must have run before a touch reaches here.
     */
    private float limitPoint(float point, Boolean isXCoordinate) {
        int canvasWidth = mCanvas.getWidth();
        int canvasHeight = mCanvas.getHeight();
        if (point < halfPenWidth) {
            point = halfPenWidth;
        }

        if (isXCoordinate) {
            float maxRight = canvasWidth - halfPenWidth;
            if (point > maxRight) {
                point = maxRight;
            }
        } else {
            float maxBottom = canvasHeight - halfPenWidth;
            if (point > maxBottom) {
                point = maxBottom;
            }
        }
        return point;
    }

    private void addSrcPoints(ArrayList<Float> points) {
        Float[] fpoints = new Float[points.size()];
        points.toArray(fpoints);
        srcPoints.add(fpoints);
        // Committing a new stroke discards the redo history.
        recoverPoints.clear();
        // The list passed is tmpPoints, so this also empties the in-progress record.
        points.clear();
    }

    private void reDrawBitmap() {
        // Clears to transparent and replays every committed record in order, so a later erase
        // removes only ink drawn before it.
        if (mCanvas != null)
            mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        for (Float[] line : srcPoints) {
            // Records of two or fewer values hold no point and are skipped.
            if (line.length <= 2) continue;
            if (line[0] < 0) { // draw mode
                PointF prePoint = null;
                // Restores the colour recorded at stroke start; mPaint takes color back after the
                // replay.
                mPaint.setColor(Color.argb(
                        (int)(float)line[2],
                        (int)(float)line[3],
                        (int)(float)line[4],
                        (int)(float)line[5]));
                if (line[1] < 0) { // penstroke mode
                    // Number of triples, e.g. a 15 value record gives (15-6)/3 = 3; the first only
                    // seeds the start, so 2 segments are drawn.
                    for (int j = 0; j < (line.length - START) / 3; j++) {
                        if (prePoint != null) {
                            mPaint.setStrokeWidth(line[j * 3 + START + 2]);
                            if (mCanvas != null)
                                mCanvas.drawLine(prePoint.x, prePoint.y, line[j * 3 + START], line[j * 3 + START + 1], mPaint);
                            prePoint.set(line[j * 3 + START], line[j * 3 + START + 1]);
                        } else {
                            prePoint = new PointF(line[j * 3 + START], line[j * 3 + START + 1]);
                        }
                    }
                } else {  // normal mode
                    Path path = new Path();
                    // Rebuilds the live path: e.g. 14 values give 4 points, drawn as moveTo, two
                    // quadTo to midpoints, then lineTo.
                    for (int j = 0; j < (line.length - START) / 2; j++) {
                        if (j == 0) {
                            path.moveTo(line[j * 2 + START], line[j * 2 + START + 1]);
                        } else if (j < (line.length - START) / 2 - 1) {
                            path.quadTo(line[j * 2 + START - 2], line[j * 2 + START - 1],
                                    (line[j * 2 + START - 2] + line[j * 2 + START]) / 2,
                                    (line[j * 2 + START - 1] + line[j * 2 + START + 1]) / 2);
                        } else {
                            path.lineTo(line[j * 2 + START], line[j * 2 + START + 1]);
                        }
                    }
                    mPaint.setStrokeWidth(line[1]);
                    if (mCanvas != null)
                        mCanvas.drawPath(path, mPaint);
                }
            } else {  // erase mode
                Path path = new Path();
                // Points start at slot 2; the same first, middle and last handling rebuilds the
                // live erase path.
                for (int j = 0; j < (line.length - 2) / 2; j++) {
                    if (j == 0) {
                        path.moveTo(line[j * 2 + 2], line[j * 2 + 3]);
                    } else if (j < (line.length - 2) / 2 - 1) {
                        path.quadTo(line[j * 2], line[j * 2 + 1], (line[j * 2] + line[j * 2 + 2]) / 2, (line[j * 2 + 1] + line[j * 2 + 3]) / 2);
                    } else {
                        path.lineTo(line[j * 2 + 2], line[j * 2 + 3]);
                    }
                }
                erasePaint.setStrokeWidth(line[0]);
                if (mCanvas != null)
                    mCanvas.drawPath(path, erasePaint);
            }
        }
        mPaint.setColor(color);
    }
}
