/* Stand-in for ML Kit barcode scanning's Barcode (ML Kit's detector is an Android-only native
   library, not rebuilt here): wraps a barcode source. */
package v4;

public class a_2 {
    private final w4.a_2 source;

    public a_2(w4.a_2 source) {
        this.source = source;
    }

    /* The raw value. */
    public String b() {
        return source.e();
    }
}
