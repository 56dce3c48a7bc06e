/* Stand-in for ML Kit barcode scanning's Barcode (ML Kit's detector is an Android-only native
   library, not rebuilt here): wraps a barcode source. */
package com.google.mlkit.vision.barcode.common;

import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

public class Barcode {
    private final BarcodeSource source;

    public Barcode(BarcodeSource source) {
        this.source = source;
    }

    public String getRawValue() {
        return source.getRawValue();
    }
}
