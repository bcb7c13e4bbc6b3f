/*
 * Service-call exception that adds a title to the code and message held by ApiServiceException.
 */
package sog.base.service.exception;

/**
 * 自定义服务异常，额外携带错误标题
 */
public class CustomApiServiceException extends ApiServiceException {

    private String errorTitle;

    public CustomApiServiceException(String errorCode, String errorTitle, String errorMsg) {
        super(errorCode, errorMsg);
        this.errorTitle = errorTitle;
    }

    public String getErrorTitle() {
        return errorTitle;
    }
}
