/*
 * Turns a string into the boxed number, Boolean or BigDecimal named by a fully qualified type
 * name, matched by prefix in a fixed order; any other type name gets the string back unchanged.
 */
package sog.base.service.utils;

import java.math.BigDecimal;

public class BasicTypeValueConvertUtils {
    public static Object convert(String typeName, String value) {
        Object convertParamValue = value;
        // Malformed numbers throw NumberFormatException, while Boolean.valueOf never throws and
        // yields false for anything but "true" in any letter case.
        if (typeName.startsWith("java.lang.Long")) {
            convertParamValue = Long.valueOf(value);
        } else if (typeName.startsWith("java.lang.Integer")) {
            convertParamValue = Integer.valueOf(value);
        } else if (typeName.startsWith("java.lang.Float")) {
            convertParamValue = Float.valueOf(value);
        } else if (typeName.startsWith("java.lang.Double")) {
            convertParamValue = Double.valueOf(value);
        } else if (typeName.startsWith("java.lang.Boolean")) {
            convertParamValue = Boolean.valueOf(value);
        } else if (typeName.startsWith("java.math.BigDecimal")) {
            convertParamValue = new BigDecimal(value);
        }
        return convertParamValue;
    }
}
