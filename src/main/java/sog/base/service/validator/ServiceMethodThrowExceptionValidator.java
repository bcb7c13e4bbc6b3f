/*
 * Fails a service method that declares a checked exception, by logging and throwing a
 * RuntimeException that names the class, the method and the exception type.
 */
package sog.base.service.validator;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import sog.base.service.validator.spi.ServiceCodeValidator;

/**
 * 服务方法不能声明抛出受检异常
 */
@Slf4j
public class ServiceMethodThrowExceptionValidator implements ServiceCodeValidator<Method> {

    @Override
    public void validate(Validator validator, Method method) {
        if (isIgnoreCodeValidate(method)) {
            return;
        }
        // Only the throws clause is read. A declared type is allowed if it is a RuntimeException
        // or Error subtype, and the first other type ends the check; for example, throws
        // IOException fails.
        for (Class exceptionType : method.getExceptionTypes()) {
            if (!RuntimeException.class.isAssignableFrom(exceptionType) && !Error.class.isAssignableFrom(exceptionType)) {
                String msg = MessageFormat.format("Service:{0},方法:{1} 不能声明抛出受检异常{2}", method.getDeclaringClass().getName(),
                        method.getName(), exceptionType.getName());
                log.error(msg);
                throw new RuntimeException(msg);
            }
        }
    }
}
