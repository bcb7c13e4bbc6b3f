/*
 * Contract for error definitions that expose a code and a message string.
 */
package sog.base.service.data.enums;

public interface BusinessExceptionEnum {

    String getCode();

    String getMsg();
}
