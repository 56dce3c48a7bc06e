/* Stand-in for ML Kit's BarcodeScanning entry point (ML Kit's detector is an Android-only native
   library, not rebuilt here): builds a scanner through the app's registrar. */
package u4;

public class c_2 {
    private c_2() {
    }

    public static a_2 a() {
        u3.e_2 container = new u3.e_2();
        return (a_2) app.barcode.BarcodeRegistrar.INSTANCE.a(container);
    }
}
