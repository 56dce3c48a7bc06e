/* Stand-in for ML Kit's component factory interface (ML Kit's component runtime is not rebuilt
   here). */
package u3;

public interface h_2 {
    Object a(e_2 container);
}
