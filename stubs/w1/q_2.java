/* Stand-in for Play services' Preconditions (the Google Play services runtime is not rebuilt
   here): checks that a string is not empty. */
package w1;

public class q_2 {
    private q_2() {
    }

    public static String f(String value, Object message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return value;
    }
}
