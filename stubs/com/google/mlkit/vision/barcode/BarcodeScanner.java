/* Stand-in for ML Kit's BarcodeScanner interface (ML Kit's detector is an Android-only native
   library, not rebuilt here). */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);
}
