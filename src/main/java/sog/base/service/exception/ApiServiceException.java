/*
 * Unchecked exception for failed service calls, with an optional error code and a message kept
 * alongside the exception message.
 */
package sog.base.service.exception;

/**
 * 服务调用异常，携带错误编码和错误信息
 */
public class ApiServiceException extends RuntimeException {

    private String errorCode;

    private String errorMsg;

    public ApiServiceException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public ApiServiceException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Wrapping a cause leaves errorCode null and copies the cause's message, which may itself be
     * null.
     */
    public ApiServiceException(Throwable cause) {
        super(cause);
        this.errorMsg = cause.getMessage();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
