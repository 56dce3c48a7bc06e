/* Stand-in for ML Kit's native barcode record (ML Kit's detector is an Android-only native
   library, not rebuilt here): the same data as BarcodeResult, in plain fields. */
package com.google.mlkit.vision.barcode.internal;

import android.graphics.Point;

public class BarcodeFields {
    public int valueType;
    public String rawValue;
    public int format;
    public Point[] cornerPoints;

    public BarcodeFields() {
    }
}
