package com.briribex.handwriting;

public class KMLineProcess {

    private float penWidth = 0.0f;
    //connect the basic parameters returned after initialization, and the next call does not need transfer parameter
    private long lpParaObjPtr;

    static {
        System.loadLibrary("handwriting");
    }

    private void checkParamValid() {
        if (lpParaObjPtr == 0) {
            throw new IllegalArgumentException("lpParaObjPtr is 0!");
        }
    }

    /**
     * Set pen width
     * @param penWidth width used when the next line is started
     */
    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
    }

    /**
     * User touches down, starts a new line
     */
    public void onDown(float x, float y, float pressure, float altitude) {
        // A new native context is created on each touch down, using the width set at that time, so
        // width changes apply only to the next line.
        lpParaObjPtr = initLineProcess(penWidth);
        checkParamValid();
        startLine(lpParaObjPtr, x, y, pressure, altitude);
    }

    /**
     * Return Point's information(coordinate point and size) that can be drawn
     */
    public LPPoint[] onMove(float x, float y, float pressure, float altitude) {
        // Without an active line, for example a move with no preceding down, this returns null
        // rather than throwing.
        try {
            checkParamValid();
        } catch (Exception e) {
            return null;
        }
        return drawLine(lpParaObjPtr, x, y, pressure, altitude, false);
    }

    /**
     * User lifts up, finishes the current line
     */
    public LPPoint[] onUp(float x, float y, float pressure, float altitude) {
        try {
            checkParamValid();
        } catch (Exception e) {
            return null;
        }
        LPPoint[] lpPoints = drawLine(lpParaObjPtr, x, y, pressure, altitude, true);
        // Clears the handle after the final segment so later moves are ignored until the next
        // onDown.
        lpParaObjPtr = 0;
        return lpPoints;
    }

    private native long initLineProcess(float max);

    private native void startLine(long lineParamsHandle, float x, float y, float pressure, float altitude);

    private native LPPoint[] drawLine(long lineParamsHandle, float x, float y, float pressure, float altitude, boolean isup);
}
