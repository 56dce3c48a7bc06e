/* Stand-in for the component container of ML Kit's component runtime (not rebuilt here):
   resolves only the barcode detector. */
package com.google.firebase.components;

import com.google.mlkit.vision.barcode.internal.BarcodeDetector;

public class ComponentContainer {
    public ComponentContainer() {
    }

    public <T> T get(Class<T> type) {
        if (type == BarcodeDetector.class) {
            return type.cast(new BarcodeDetector());
        }
        throw new IllegalArgumentException("No component for " + type);
    }
}
