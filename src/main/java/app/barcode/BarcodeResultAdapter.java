/*
 * Adapts a BarcodeResult to the BarcodeSource interface: raw value, format, corner points and
 * value type pass straight through to the result's getters, and the bounding box is derived from
 * the corner points.
 */
package app.barcode;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.barcode.internal.BarcodeResult;

/**
 * Exposes the data of a {@link BarcodeResult} through the {@link BarcodeSource} interface.
 */
public final class BarcodeResultAdapter implements BarcodeSource {
    private final BarcodeResult result;

    public BarcodeResultAdapter(BarcodeResult result) {
        this.result = result;
    }

    @Override
    public String getRawValue() {
        return result.getRawValue();
    }

    @Override
    public int getFormat() {
        return result.getFormat();
    }

    @Override
    public Rect getBoundingBox() {
        Point[] cornerPoints = result.getCornerPoints();
        if (cornerPoints == null) {
            return null;
        }
        // The box starts at the opposite int extremes, and each corner widens it. For example,
        // corners (10,20), (50,20), (50,60) and (10,60) give Rect(10, 20, 50, 60). An empty array
        // leaves the extremes in place.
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
    public Point[] getCornerPoints() {
        return result.getCornerPoints();
    }

    @Override
    public int getValueType() {
        return result.getValueType();
    }
}
