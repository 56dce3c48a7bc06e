package app.barcode;

import android.graphics.Point;
import android.graphics.Rect;

import j2.ae;

/**
 * Exposes the data of an {@link ae} through the {@link w4.a_2} interface.
 */
public final class BarcodeResultAdapter implements w4.a_2 {
    private final ae result;

    public BarcodeResultAdapter(ae ae) {
        this.result = ae;
    }

    @Override
    public String e() {
        return result.e();
    }

    @Override
    public int a() {
        return result.c();
    }

    /**
     * Returns the axis-aligned box around the corner points, or null when the result has none. For
     * example, corners (10,20), (50,18) and (48,60) give Rect(10,18,50,60).
     */
    @Override
    public Rect c() {
        Point[] cornerPoints = result.g();
        if (cornerPoints == null) {
            return null;
        }
        // Each bound starts at the opposite extreme so that the first point sets it.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (Point point : cornerPoints) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        return new Rect(minX, minY, maxX, maxY);
    }

    @Override
    public Point[] b() {
        return result.g();
    }

    @Override
    public int d() {
        return result.b();
    }
}
