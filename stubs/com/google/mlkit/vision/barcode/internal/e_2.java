/* Stand-in for ML Kit's barcode scanner implementation (ML Kit's detector is an Android-only
   native library, not rebuilt here): runs the decoder and wraps each result as a barcode. */
package com.google.mlkit.vision.barcode.internal;

import app.barcode.BarcodeResultAdapter;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import j2.ae;
import s4.i_2;

public class e_2 implements u4.a_2 {
    private final i_2 decoder;

    public e_2(i_2 decoder) {
        this.decoder = decoder;
    }

    /* Returns a completed task: the barcodes found, or the decode exception. */
    @Override
    public Task<List<v4.a_2>> u(y4.a_2 image) {
        try {
            List<v4.a_2> barcodes = new ArrayList<>();
            for (ae result : decoder.a(image)) {
                barcodes.add(new v4.a_2(new BarcodeResultAdapter(result)));
            }
            return Task.forResult(barcodes);
        } catch (RuntimeException e) {
            return Task.forException(e);
        }
    }
}
