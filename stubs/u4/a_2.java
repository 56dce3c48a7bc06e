/* Stand-in for ML Kit's BarcodeScanner interface (ML Kit's detector is an Android-only native
   library, not rebuilt here). */
package u4;

import com.google.android.gms.tasks.Task;

import java.util.List;

public interface a_2 {
    Task<List<v4.a_2>> u(y4.a_2 image);
}
