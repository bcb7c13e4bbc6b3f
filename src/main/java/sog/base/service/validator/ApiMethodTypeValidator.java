/*
 * Checks that a service method's declaring class sits in a package matching the API type of its
 * EnableApiMethod, looked up by class name in ServiceMethodCache. INNER classes need a package
 * name containing api.inner.service, OUTER ones api.outer.service, and DEFAULT ones a name
 * containing service but neither of the other two. Matching uses contains on the whole package
 * name, so the fragment may appear anywhere, not only as a parent package. Each violation is
 * logged and thrown as a RuntimeException.
 */
package sog.base.service.validator;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import sog.base.api.annotation.EnableApiMethod;
import sog.base.api.enums.ApiMethodType;
import sog.base.service.handler.ServiceMethodCache;
import sog.base.service.validator.spi.ServiceCodeValidator;

@Slf4j
public class ApiMethodTypeValidator implements ServiceCodeValidator<Method> {

    private final String INNER_API_PACKAGE = "api.inner.service";
    private final String OUTER_API_PACKAGE = "api.outer.service";
    private final String DEFAULT_API_PACKAGE = "service";

    @Override
    public void validate(Validator validator, Method method) {
        if (isIgnoreCodeValidate(method)) {
            return;
        }
        Class targetType = method.getDeclaringClass();
        EnableApiMethod enableApiMethod = ServiceMethodCache.enableApiMethodCache.get(targetType.getName());
        if (enableApiMethod.type().equals(ApiMethodType.INNER) && !targetType.getPackage().getName().contains(INNER_API_PACKAGE)) {
            String msg = MessageFormat.format("内部Service:{0},方法:{1}只能在{2}包或其子包下", targetType.getName(), method.getName(),INNER_API_PACKAGE);
            log.error(msg);
            throw new RuntimeException(msg);
        }
        if (enableApiMethod.type().equals(ApiMethodType.OUTER) && !targetType.getPackage().getName().contains(OUTER_API_PACKAGE)) {
            String msg = MessageFormat.format("外部Service:{0},方法:{1}只能在{2}包或其子包下", targetType.getName(), method.getName(),OUTER_API_PACKAGE);
            log.error(msg);
            throw new RuntimeException(msg);
        }
        // The inner and outer fragments are tested first because both contain "service" and would
        // otherwise satisfy the default rule; com.x.api.inner.service.user fails on the first
        // branch.
        if (enableApiMethod.type().equals(ApiMethodType.DEFAULT)) {
            if(targetType.getPackage().getName().contains(INNER_API_PACKAGE)){
                String msg = MessageFormat.format("前端Service:{0},方法:{1}不能在{2}包或其子包下",targetType.getName(), method.getName(), INNER_API_PACKAGE);
                log.error(msg);
                throw new RuntimeException(msg);
            }else if(targetType.getPackage().getName().contains(OUTER_API_PACKAGE)){
                String msg = MessageFormat.format("前端Service:{0},方法:{1}不能在{2}包或其子包下", targetType.getName(), method.getName(),OUTER_API_PACKAGE);
                log.error(msg);
                throw new RuntimeException(msg);
            }else if(!targetType.getPackage().getName().contains(DEFAULT_API_PACKAGE)){
                String msg = MessageFormat.format("前端Service:{0},方法:{1}只能在{2}包或其子包下", targetType.getName(), method.getName(),DEFAULT_API_PACKAGE);
                log.error(msg);
                throw new RuntimeException(msg);
            }
        }
    }

}
