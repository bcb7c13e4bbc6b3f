/*
 * Looks up a BaseEnum constant of a given enum class by comparing its stored value with a raw
 * value.
 */
package sog.base.service.handler.mybatisplus;

import java.util.Objects;

import sog.base.service.data.enums.BaseEnum;

/**
 * 按值取得BaseEnum枚举
 */
public class EnumValueTypeHandler {

    private final Class<?> type;

    public EnumValueTypeHandler(Class<?> type) {
        this.type = type;
    }

    /**
     * 取得值与value相等的枚举，value为null时返回null
     */
    public Object getEnum(Object value) {
        if (value == null) {
            return null;
        }
        // type must be an enum whose constants implement BaseEnum; otherwise getEnumConstants
        // yields null or the cast fails.
        for (Object constant : type.getEnumConstants()) {
            // Both sides are compared as strings, so an Integer 1 read from the database matches a
            // constant whose value is "1"; no match returns null.
            if (Objects.equals(String.valueOf(((BaseEnum) constant).getValue()), String.valueOf(value))) {
                return constant;
            }
        }
        return null;
    }
}
