/*
 * Puts a KMWritingView in a Robolectric activity, feeds it synthetic touch events and reads the
 * view's bitmap to check what each stroke left behind. The tests cover the default pen colour, the
 * normal effect's colour, alpha and width, the grey erase preview that only clears on up, undo and
 * redo order, dropping an unfinished stroke, blank state after clean, and invalidation. Each test
 * starts from the view that setUp attaches, so state never carries over between tests.
 */
package com.briribex.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap and Canvas actually render pixels, so getPixel reads real
 * drawing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KMWritingViewTest {
    private KMWritingView view;

    @Before
    public void setUp() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        view = new KMWritingView(controller.get());
        controller.get().setContentView(view);
        controller.start().resume().visible().windowFocusChanged(true);
        // Idling the main looper runs tasks posted while the view was attached; every test relies
        // on the helper reporting itself initialised afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.handwritingHelper.isInited());
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Down at the first point, a move every 5 pixels through the others, up at the last. */
    private void stroke(float x0, float y0, float x1, float y1, boolean up) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // The step count is the stroke length divided by 5, cut to an int: a 200-pixel stroke
        // gives 40 moves of 5 pixels each, and a zero-length stroke gives no moves at all.
        int steps = (int) (Math.hypot(x1 - x0, y1 - y0) / 5);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        // Leaving out the up keeps the stroke in progress, which the erase and mis-touch tests
        // need.
        if (up) touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private int pixel(int x, int y) {
        return view.getBitmap().getPixel(x, y);
    }

    private Bitmap copy() {
        // Takes a copy, so the later comparison holds the pixels as they were before undo and
        // redo.
        return view.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    @Test
    public void penStrokePutsPenColourAlongStrokeFromStart() {
        stroke(50, 100, 250, 100, true);
        // Red at the exact down point shows the stroke is drawn from its first point, and red is
        // the colour expected without any setColor call.
        assertEquals(Color.RED, pixel(50, 100));
        assertEquals(Color.RED, pixel(150, 100));
        assertEquals(Color.RED, pixel(250, 100));
        assertEquals(0, pixel(150, 200));
    }

    @Test
    public void normalEffectShowsColourAlphaAndWidth() {
        view.setDrawEffect(KMHandwritingHelper.DrawEffect.NORMAL);
        view.setColor(Color.BLUE);
        view.setAlpha(128);
        view.setPenWidth(20);
        stroke(50, 100, 250, 100, true);
        assertEquals(Color.argb(128, 0, 0, 255), pixel(150, 100));
        // With width 20 the half-width is 10: 7 pixels from the centre line is inside the stroke,
        // 13 pixels is outside it.
        assertEquals(Color.argb(128, 0, 0, 255), pixel(150, 107));
        assertEquals(0, pixel(150, 113));
    }

    @Test
    public void eraseShowsGreyPreviewWhileMovingAndClearsOnUp() {
        stroke(50, 100, 250, 100, true);
        view.setDrawMode(KMHandwritingHelper.DrawMode.ERASE);
        stroke(150, 50, 150, 150, false);
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // While the erase is unfinished, the grey preview shows only on the drawn screen and the
        // bitmap stays red.
        assertEquals(Color.GRAY, screen.getPixel(150, 100));
        assertEquals(Color.RED, pixel(150, 100));
        touch(MotionEvent.ACTION_UP, 150, 150);
        assertEquals(0, pixel(150, 100));
        // The up clears only along the erase line at x 150, so the first stroke stays red at x 60
        // and the erase path is emptied.
        assertEquals(Color.RED, pixel(60, 100));
        assertTrue(view.handwritingHelper.getErasePath().isEmpty());
    }

    @Test
    public void undoRemovesLastStrokeAndRedoBringsItBack() {
        stroke(50, 100, 250, 100, true);
        Bitmap live = copy();
        view.handwritingHelper.onUndo();
        assertEquals(0, pixel(150, 100));
        view.handwritingHelper.onRedo();
        assertTrue(live.sameAs(view.getBitmap()));

        view.setDrawEffect(KMHandwritingHelper.DrawEffect.NORMAL);
        stroke(50, 300, 250, 300, true);
        view.setDrawMode(KMHandwritingHelper.DrawMode.ERASE);
        stroke(150, 50, 150, 150, true);
        assertEquals(0, pixel(150, 100));
        // Undo works back from the latest action: the first undo brings back what the erase
        // removed, and the second removes the line at y 300; the two redos then apply them again
        // in their first order.
        view.handwritingHelper.onUndo();
        assertEquals(Color.RED, pixel(150, 100));
        view.handwritingHelper.onUndo();
        assertEquals(0, pixel(150, 300));
        view.handwritingHelper.onRedo();
        assertEquals(Color.RED, pixel(150, 300));
        view.handwritingHelper.onRedo();
        assertEquals(0, pixel(150, 100));
    }

    @Test
    public void strokeAfterUndoTakesCurrentColour() {
        view.setColor(Color.BLUE);
        stroke(50, 100, 250, 100, true);
        view.setColor(Color.GREEN);
        stroke(50, 200, 250, 200, true);
        // Undoing the green stroke must not bring back blue, so the next stroke still uses green.
        view.handwritingHelper.onUndo();
        stroke(50, 300, 250, 300, true);
        assertEquals(Color.GREEN, pixel(150, 300));
    }

    @Test
    public void misTouchDropsStrokeInProgressOnly() {
        stroke(50, 100, 250, 100, true);
        stroke(50, 200, 250, 200, false);
        // An unfinished stroke already shows in the bitmap; the mis-touch removes it but leaves
        // the finished stroke above it.
        assertEquals(Color.RED, pixel(150, 200));
        view.handwritingHelper.onMisTouch();
        assertEquals(0, pixel(150, 200));
        assertEquals(Color.RED, pixel(150, 100));
    }

    @Test
    public void isBlankUntilDrawnAndAgainAfterClean() {
        assertTrue(view.isBlank());
        stroke(50, 100, 250, 100, true);
        assertFalse(view.isBlank());
        view.clean();
        assertTrue(view.isBlank());
        // After clean the view has no bitmap, yet the next stroke draws again.
        assertNull(view.getBitmap());
        stroke(50, 100, 250, 100, true);
        assertEquals(Color.RED, pixel(150, 100));
    }

    @Test
    public void cleanInvalidatesView() {
        stroke(50, 100, 250, 100, true);
        // Clears the flag set by the stroke, so the check sees only the invalidation from clean.
        shadowOf(view).clearWasInvalidated();
        view.clean();
        assertTrue(shadowOf(view).wasInvalidated());
    }
}
