/*
 * Stand-in for the precondition helper of a library not served here (Play services): a plain
 * stand-in with only the member the code calls.
 */
package common;

public final class Checks {
    public static <T> T notNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
