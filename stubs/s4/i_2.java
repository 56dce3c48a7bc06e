/* Stand-in for ML Kit's native barcode detector (an Android-only native library, not rebuilt
   here): decodes every barcode in a frame's Y plane with ZXing. */
package s4;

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

import j2.ae;

public class i_2 {
    public i_2() {
    }

    /* Returns one result per barcode found; an empty list when none is found. */
    public List<ae> a(y4.a_2 image) {
        int width = image.getWidth();
        int height = image.getHeight();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                image.getBytes(), width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<ae> found = new ArrayList<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(bitmap, hints);
            for (Result result : results) {
                found.add(new ae(result));
            }
        } catch (NotFoundException e) {
            // nothing in this frame
        }
        return found;
    }
}
