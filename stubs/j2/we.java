/* Stand-in for ML Kit's native barcode record (ML Kit's detector is an Android-only native
   library, not rebuilt here): the same data as ae, in plain fields. */
package j2;

import android.graphics.Point;

public class we {
    /* The value type. */
    public int e;
    /* The raw value. */
    public String f;
    /* The format. */
    public int h;
    /* The corner points. */
    public Point[] i;

    public we() {
    }
}
