/* Stand-in for ML Kit's component container (ML Kit's component runtime is not rebuilt here):
   resolves only the barcode decoder. */
package u3;

public class e_2 {
    public e_2() {
    }

    public <T> T a(Class<T> type) {
        if (type == s4.i_2.class) {
            return type.cast(new s4.i_2());
        }
        throw new IllegalArgumentException("No component for " + type);
    }
}
