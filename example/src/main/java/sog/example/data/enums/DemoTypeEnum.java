/*
 * Demo types carrying string values, NORMAL as "1" and SPECIAL as "2", exposed through BaseEnum's
 * getValue.
 */
package sog.example.data.enums;

import sog.base.service.data.enums.BaseEnum;

public enum DemoTypeEnum implements BaseEnum<String> {
    NORMAL("1"),
    SPECIAL("2");

    private final String value;

    DemoTypeEnum(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
