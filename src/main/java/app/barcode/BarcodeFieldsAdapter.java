package app.barcode;

import android.graphics.Point;
import android.graphics.Rect;

import j2.we;

/**
 * Gives the same view as BarcodeResultAdapter, but reads the fields of a we directly instead of
 * calling getters.
 */
public final class BarcodeFieldsAdapter implements w4.a_2 {
    private final we source;

    public BarcodeFieldsAdapter(we we) {
        this.source = we;
    }

    @Override
    public String e() {
        return source.f;
    }

    @Override
    public int a() {
        return source.h;
    }

    /**
     * Builds the same bounding box as BarcodeResultAdapter.c(), and returns null when the point
     * field is null.
     */
    @Override
    public Rect c() {
        if (source.i == null) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int index = 0;
        while (true) {
            // The loop has no other exit. It returns the box once every point has been folded in.
            Point[] pointArr = source.i;
            if (index >= pointArr.length) {
                return new Rect(minX, minY, maxX, maxY);
            }
            Point point = pointArr[index];
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
            index++;
        }
    }

    @Override
    public Point[] b() {
        return source.i;
    }

    @Override
    public int d() {
        return source.e;
    }
}
