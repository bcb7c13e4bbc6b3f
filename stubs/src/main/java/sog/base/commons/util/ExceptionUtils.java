/* Stand-in for the maker's sog.base.commons library (not served by any registry): finds an exception's root cause. */
package sog.base.commons.util;

public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /** @return the root cause of t, t itself where it has no cause; null for null */
    public static Throwable getOriginalEx(Throwable t) {
        Throwable original = t;
        // stops on a cause that loops back (a cause of itself, or a cycle)
        for (int depth = 0; original != null && original.getCause() != null
                && original.getCause() != original && depth < 100; depth++) {
            original = original.getCause();
        }
        return original;
    }

    /** @return the message of the root cause of t; null for null */
    public static String getOriginalExMsg(Throwable t) {
        Throwable original = getOriginalEx(t);
        return original == null ? null : original.getMessage();
    }
}
