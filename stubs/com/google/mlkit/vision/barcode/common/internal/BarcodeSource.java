/* Stand-in for ML Kit barcode scanning's barcode source interface (ML Kit's detector is an
   Android-only native library, not rebuilt here). */
package com.google.mlkit.vision.barcode.common.internal;

import android.graphics.Point;
import android.graphics.Rect;

public interface BarcodeSource {
    String getRawValue();

    int getFormat();

    Rect getBoundingBox();

    Point[] getCornerPoints();

    int getValueType();
}
