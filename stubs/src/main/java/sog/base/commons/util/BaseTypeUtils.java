/* Stand-in for the maker's sog.base.commons library (not served by any registry): tells plain value types from beans. */
package sog.base.commons.util;

import java.util.Date;

public class BaseTypeUtils {

    private BaseTypeUtils() {
    }

    /** true for void.class and Void.class */
    public static boolean isVoid(Class<?> clazz) {
        return clazz == void.class || clazz == Void.class;
    }

    /**
     * true for primitives and their wrappers, String, Number subclasses, java.util.Date and its
     * subclasses, java.time types and enums
     */
    public static boolean isBaseType(Class<?> clazz) {
        if (clazz == null) {
            return false;
        }
        return clazz.isPrimitive()
                || clazz == Boolean.class
                || clazz == Character.class
                || clazz == String.class
                || Number.class.isAssignableFrom(clazz)
                || Date.class.isAssignableFrom(clazz)
                || clazz.getName().startsWith("java.time.")
                || Enum.class.isAssignableFrom(clazz);
    }
}
