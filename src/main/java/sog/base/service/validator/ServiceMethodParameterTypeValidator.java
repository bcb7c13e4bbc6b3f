/*
 * Startup check on the parameter types of service methods: each parameter's direct superclass must
 * be named BASE_REQ, its class name must end with REQ_SUFFIX, and its package name must contain
 * REQ_PACKAGE_NAME. The constants and isReqValidRule come from AbstractServiceValidator. The first
 * violation is logged and thrown as RuntimeException.
 */
package sog.base.service.validator;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import sog.base.service.validator.spi.ServiceCodeValidator;

@Slf4j
public class ServiceMethodParameterTypeValidator extends AbstractServiceValidator implements ServiceCodeValidator<Method> {

    @Override
    public void validate(Validator validator, Method method) {
        if (isIgnoreCodeValidate(method)) {
            return;
        }
        Class[] parameterTypes = method.getParameterTypes();
        Class targetClass = method.getDeclaringClass();
        for (Class parameterClass : parameterTypes) {
            // A parameter that passes isReqValidRule ends the whole check with return, so
            // parameters after it are not examined.
            if (super.isReqValidRule(parameterClass)) {
                return;
            }
            Class parameterSuperType = parameterClass.getSuperclass();
            // Only the immediate superclass is compared by name, so a class two levels below
            // BASE_REQ fails this test; a superclass of null is reported the same way.
            if (parameterSuperType == null || !parameterSuperType.getName().equals(BASE_REQ)) {
                String msg = MessageFormat.format("Service:{0},方法:{1} 的输入参数实体必须继承{2}或{3}", targetClass.getName(), method.getName(), BASE_REQ, PAGE_QUERY_REQ);
                log.error(msg);
                throw new RuntimeException(msg);
            }
            // The suffix check compares the fully qualified name, which ends with the simple class
            // name.
            if (!parameterClass.getName().endsWith(REQ_SUFFIX)) {
                String msg = MessageFormat.format("Service:{0},方法:{1} 的输入参数实体必须以{2}结尾", targetClass.getName(), method.getName(), REQ_SUFFIX);
                log.error(msg);
                throw new RuntimeException(msg);
            }
            // contains matches the package name anywhere in the package, so subpackages pass as
            // well.
            if (!parameterClass.getPackage().getName().contains(REQ_PACKAGE_NAME)) {
                String msg = MessageFormat.format("Service:{0},方法:{1} 的输入参数实体必须放在{2}包或其子包下", targetClass.getName(), method.getName(), REQ_PACKAGE_NAME);
                log.error(msg);
                throw new RuntimeException(msg);
            }
        }
    }

}
