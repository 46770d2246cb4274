package com.briribex.handwriting;

/**
 * A point of a pen-stroke line as returned by the native line processor: its coordinate and the
 * width the line is drawn with up to it.
 */
public class LPPoint {
    public float x;
    public float y;
    /**
     * Width at this point; tests expect it above zero and at most the pen width.
     */
    public float size;

    public LPPoint(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }
}
