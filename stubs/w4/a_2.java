/* Stand-in for ML Kit barcode scanning's barcode source interface (ML Kit's detector is an
   Android-only native library, not rebuilt here). */
package w4;

import android.graphics.Point;
import android.graphics.Rect;

public interface a_2 {
    /* The raw value. */
    String e();

    /* The format. */
    int a();

    /* The bounding box. */
    Rect c();

    /* The corner points. */
    Point[] b();

    /* The value type. */
    int d();
}
