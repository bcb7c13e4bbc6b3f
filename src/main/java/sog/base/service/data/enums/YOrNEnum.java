/*
 * Yes/no flag whose stored value is the string "1" or "0", exposed through BaseEnum.
 */
package sog.base.service.data.enums;

/**
 * 是否标记：1 是，0 否
 */
public enum YOrNEnum implements BaseEnum<String> {
    Y_1("1"),
    N_0("0");

    private final String value;

    YOrNEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
