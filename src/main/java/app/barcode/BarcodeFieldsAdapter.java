package app.barcode;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.barcode.internal.BarcodeFields;

/**
 * Gives the same view as BarcodeResultAdapter, but reads the fields of a BarcodeFields directly instead of
 * calling getters.
 */
public final class BarcodeFieldsAdapter implements BarcodeSource {
    private final BarcodeFields source;

    public BarcodeFieldsAdapter(BarcodeFields fields) {
        this.source = fields;
    }

    @Override
    public String getRawValue() {
        return source.rawValue;
    }

    @Override
    public int getFormat() {
        return source.format;
    }

    /**
     * Builds the same bounding box as BarcodeResultAdapter.getBoundingBox(), and returns null when the point
     * field is null.
     */
    @Override
    public Rect getBoundingBox() {
        if (source.cornerPoints == null) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int index = 0;
        while (true) {
            // The loop has no other exit. It returns the box once every point has been folded in.
            Point[] pointArr = source.cornerPoints;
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
    public Point[] getCornerPoints() {
        return source.cornerPoints;
    }

    @Override
    public int getValueType() {
        return source.valueType;
    }
}
