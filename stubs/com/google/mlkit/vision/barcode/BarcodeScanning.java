/* Stand-in for ML Kit's BarcodeScanning entry point (ML Kit's detector is an Android-only native
   library, not rebuilt here): builds a scanner through the app's registrar. */
package com.google.mlkit.vision.barcode;

import com.google.firebase.components.ComponentContainer;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        ComponentContainer container = new ComponentContainer();
        return (BarcodeScanner) app.barcode.BarcodeRegistrar.INSTANCE.create(container);
    }
}
