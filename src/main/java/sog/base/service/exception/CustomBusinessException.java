/*
 * Business exception built from a CustomBusinessExceptionEnum, taking code, title and message from
 * it.
 */
package sog.base.service.exception;

import sog.base.service.data.enums.CustomBusinessExceptionEnum;

/**
 * 自定义业务异常，额外携带错误标题
 */
public class CustomBusinessException extends BusinessException {

    private String errorTitle;

    public CustomBusinessException(CustomBusinessExceptionEnum exceptionEnum) {
        super(exceptionEnum.errorCode(), exceptionEnum.errorMsg());
        this.errorTitle = exceptionEnum.errorTitle();
    }

    public String getErrorTitle() {
        return errorTitle;
    }
}
