/*
 * Error codes for demo operations, usable with both BusinessException and CustomBusinessException.
 * errorCode and errorMsg answer the same code and message as getCode and getMsg, and errorTitle is
 * one fixed title shared by every constant.
 */
package sog.example.data.enums;

import sog.base.service.data.enums.BusinessExceptionEnum;
import sog.base.service.data.enums.CustomBusinessExceptionEnum;

public enum DemoErrorEnum implements BusinessExceptionEnum, CustomBusinessExceptionEnum {
    DEMO_NOT_FOUND("DEMO_NOT_FOUND", "示例数据不存在");

    private final String code;
    private final String msg;

    DemoErrorEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    @Override
    public String errorTitle() {
        return "示例";
    }

    @Override
    public String errorCode() {
        return code;
    }

    @Override
    public String errorMsg() {
        return msg;
    }
}
