/* Stand-in for the maker's sog.base.commons library (not served by any registry): string helpers. */
package sog.base.commons.util;

public class StringUtils {

    private StringUtils() {
    }

    /** true for null, or an object whose toString() is empty or whitespace only */
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    /**
     * Drops {@code part} once at the start and once at the end of {@code s} where present, e.g.
     * ("/a/b/", "/") gives "a/b". A null s, or a null or empty part, leaves s as it is.
     */
    public static String removeCharacterAtBeginAndEnd(String s, String part) {
        if (s == null || part == null || part.isEmpty()) {
            return s;
        }
        if (s.startsWith(part)) {
            s = s.substring(part.length());
        }
        if (s.endsWith(part)) {
            s = s.substring(0, s.length() - part.length());
        }
        return s;
    }
}
