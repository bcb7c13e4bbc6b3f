/*
 * Rejects a service method whose return type breaks the response-entity convention, by logging and
 * throwing a RuntimeException that names the service class and method. Compiler-made methods, and
 * methods the inherited isRespValidRule accepts, pass at once. Otherwise the type must directly
 * extend BASE_RESP, end with RESP_SUFFIX and sit in a package whose name contains
 * RESP_PACKAGE_NAME. These are checked in that order, so only the first broken rule is reported.
 */
package sog.base.service.validator;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import sog.base.service.validator.spi.ServiceCodeValidator;

@Slf4j
public class ServiceMethodReturnTypeValidator extends AbstractServiceValidator implements ServiceCodeValidator<Method> {

    @Override
    public void validate(Validator validator, Method method) {
        if (isIgnoreCodeValidate(method)) {
            return;
        }
        Class returnType = method.getReturnType();
        Class targetClass = method.getDeclaringClass();
        if (super.isRespValidRule(method)) {
            return;
        }
        // Only the direct superclass is compared, by name, so a type two levels below BASE_RESP
        // fails. Interfaces, primitives and void have no superclass and fail here too.
        Class returnSuperType = returnType.getSuperclass();
        if (returnSuperType == null || !returnSuperType.getName().equals(BASE_RESP)) {
            String msg = MessageFormat.format("Service:{0},方法:{1} 的返回实体必须继承{2}或者是{3}", targetClass.getName(), method.getName(), BASE_RESP, PAGE_INFO);
            log.error(msg);
            throw new RuntimeException(msg);
        }
        if (!returnType.getName().endsWith(RESP_SUFFIX)) {
            String msg = MessageFormat.format("Service:{0},方法:{1} 的返回实体必须以{2}结尾", targetClass.getName(), method.getName(), RESP_SUFFIX);
            log.error(msg);
            throw new RuntimeException(msg);
        }
        if (!returnType.getPackage().getName().contains(RESP_PACKAGE_NAME)) {
            String msg = MessageFormat.format("Service:{0},方法:{1} 的返回实体必须放在{2}包或其子包下", targetClass.getName(), method.getName(), RESP_PACKAGE_NAME);
            log.error(msg);
            throw new RuntimeException(msg);
        }
    }
}
