/* Stand-in for ML Kit's native barcode detector (an Android-only native library, not rebuilt
   here): decodes every barcode in a frame's Y plane with ZXing. */
package com.google.mlkit.vision.barcode.internal;

import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector {
    public BarcodeDetector() {
    }

    /* Returns one result per barcode found; an empty list when none is found. */
    public List<BarcodeResult> detect(InputImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                image.getBytes(), width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<BarcodeResult> found = new ArrayList<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(bitmap, hints);
            for (Result result : results) {
                found.add(new BarcodeResult(result));
            }
        } catch (NotFoundException e) {
            // nothing in this frame
        }
        return found;
    }
}
