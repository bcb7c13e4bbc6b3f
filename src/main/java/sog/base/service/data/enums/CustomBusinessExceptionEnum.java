/*
 * Error contract where only code and message are required; the title defaults to empty and both
 * setters do nothing.
 */
package sog.base.service.data.enums;

/**
 * 异常信息实体列接口
 */
public interface CustomBusinessExceptionEnum {
    default String errorTitle(){
        return "";
    };

    String errorCode();

    String errorMsg();

    default void setErrorTitle(String errorTitle){};
    default void setErrorMsg(String errorMsg){};
}
