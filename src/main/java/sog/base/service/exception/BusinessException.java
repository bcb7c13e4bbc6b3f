/*
 * Unchecked business error; its message-only constructor leaves errorCode null, while the enum
 * constructor fills both code and message from the enum.
 */
package sog.base.service.exception;

import sog.base.service.data.enums.BusinessExceptionEnum;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {

    private String errorCode;

    private String errorMsg;

    public BusinessException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public BusinessException(BusinessExceptionEnum exceptionEnum) {
        this(exceptionEnum.getCode(), exceptionEnum.getMsg());
    }

    /**
     * Protected so that callers outside the hierarchy supply a code only through a
     * BusinessExceptionEnum, while subclasses can pass code and message directly.
     */
    protected BusinessException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
