/*
 * Drives the line processor directly with down, move and up calls and checks the point arrays it
 * returns: moves and ups outside a stroke give null, a tiny move gives an empty array while a tap
 * still yields points at the tap, every size stays within the pen width, bigger steps give thinner
 * points, and pressure scales the width.
 */
package com.briribex.handwriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Run in the same Robolectric sandbox as the view tests, which loads the native library once.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KMLineProcessTest {
    private static final float MAX = 40f;
    /**
     * JUnit builds a new test instance for each test method, so every test starts with a processor
     * that has seen no down.
     */
    private final KMLineProcess process = new KMLineProcess();

    /** A line along x from 0 in ten moves of the given step; all points drawn, up included. */
    private List<LPPoint> line(float step, float pressure) {
        process.setPenWidth(MAX);
        process.onDown(0, 0, pressure, -1);
        List<LPPoint> points = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            // Collections.addAll throws on a null array, so the helper only works while every move
            // after a down returns an array.
            Collections.addAll(points, process.onMove(i * step, 0, pressure, -1));
        }
        Collections.addAll(points, process.onUp(10 * step, 0, pressure, -1));
        return points;
    }

    private float middleSize(List<LPPoint> points) {
        // Takes the point at index size/2; with 12 points returned that is index 6, away from the
        // thinner or wider ends.
        return points.get(points.size() / 2).size;
    }

    @Test
    public void noLineWithoutDown() {
        assertNull(process.onMove(1, 1, -1, -1));
        line(5, -1);
        // After a finished line, the next move and up without a new down also give null.
        assertNull(process.onMove(60, 0, -1, -1));
        assertNull(process.onUp(60, 0, -1, -1));
    }

    @Test
    public void shortMoveWaitsAndTapStillDraws() {
        process.setPenWidth(MAX);
        process.onDown(10, 10, -1, -1);
        // A half-pixel move gives an empty array, not null.
        assertEquals(0, process.onMove(10.5f, 10, -1, -1).length);
        LPPoint[] tap = process.onUp(10, 10, -1, -1);
        assertTrue(tap.length > 0);
        assertEquals(10f, tap[0].x, 0f);
        assertEquals(10f, tap[0].y, 0f);
    }

    @Test
    public void sizesStayWithinMaxAndFastStepsDrawThinner() {
        List<LPPoint> slow = line(3, -1);
        List<LPPoint> fast = line(60, -1);
        List<LPPoint> all = new ArrayList<>(slow);
        all.addAll(fast);
        for (LPPoint point : all) {
            assertTrue(point.size > 0 && point.size <= MAX);
        }
        assertEquals(0f, slow.get(0).x, 0f);
        // Both lines take ten moves, but each fast move covers 60 units against 3, twenty times
        // the distance.
        assertTrue(middleSize(fast) < middleSize(slow));
    }

    @Test
    public void pressureSetsWidth() {
        // Pressure 0.5 with pen width 40 should give size 20, within 0.01.
        assertEquals(MAX / 2, middleSize(line(3, 0.5f)), 0.01f);
    }
}
