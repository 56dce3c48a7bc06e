/* Stand-in for ML Kit's barcode scanner implementation (ML Kit's detector is an Android-only
   native library, not rebuilt here): runs the decoder and wraps each result as a barcode. */
package com.google.mlkit.vision.barcode.internal;

import app.barcode.BarcodeResultAdapter;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScannerImpl implements BarcodeScanner {
    private final BarcodeDetector decoder;

    public BarcodeScannerImpl(BarcodeDetector decoder) {
        this.decoder = decoder;
    }

    /* Returns a completed task: the barcodes found, or the decode exception. */
    @Override
    public Task<List<Barcode>> process(InputImage image) {
        try {
            List<Barcode> barcodes = new ArrayList<>();
            for (BarcodeResult result : decoder.detect(image)) {
                barcodes.add(new Barcode(new BarcodeResultAdapter(result)));
            }
            return Task.forResult(barcodes);
        } catch (RuntimeException e) {
            return Task.forException(e);
        }
    }
}
