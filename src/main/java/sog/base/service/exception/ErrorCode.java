/*
 * Framework error codes; code() returns the constant's name, so SIGNATURE_FAILED yields the code
 * "SIGNATURE_FAILED", with the Chinese text as message.
 */
package sog.base.service.exception;

/**
 * 框架错误码
 */
public enum ErrorCode {
    SIGNATURE_FAILED("签名校验失败"),
    ILLEGAL_INVOCATION("非法调用"),
    ACCESS_DENIED("没有访问权限"),
    TOKEN_NOT_EXIST("token不存在或已失效"),
    INCORRECT_CHARACTER("包含不支持的字符"),
    SERVICE_BUSY("服务繁忙，请稍后再试"),
    DATA_ERROR("数据错误");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    public String code() {
        return name();
    }

    public String message() {
        return message;
    }
}
