/*
 * Startup check on service methods: every parameter type and the return type that is a BaseReq or
 * BaseResp subtype must not declare a primitive instance field. The first offending field is
 * logged and raised as RuntimeException, which stops validation.
 */
package sog.base.service.validator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import sog.base.service.data.dto.BaseReq;
import sog.base.service.data.dto.BaseResp;
import sog.base.service.validator.spi.ServiceCodeValidator;

/**
 * 服务方法的Req、Resp对象的属性必须使用包装类型，不能使用基本类型
 */
@Slf4j
public class ServiceMethodDtoPropertiesValidator implements ServiceCodeValidator<Method> {

    @Override
    public void validate(Validator validator, Method method) {
        if (isIgnoreCodeValidate(method)) {
            return;
        }
        // The return type is checked too, so response DTOs follow the same rule as request DTOs.
        List<Class> dtoClasses = new ArrayList<>(Arrays.asList(method.getParameterTypes()));
        dtoClasses.add(method.getReturnType());
        for (Class dtoClass : dtoClasses) {
            // Types outside the BaseReq and BaseResp hierarchies, such as String or Long, are
            // skipped.
            if (!BaseReq.class.isAssignableFrom(dtoClass) && !BaseResp.class.isAssignableFrom(dtoClass)) {
                continue;
            }
            // getDeclaredFields covers only fields declared in the class itself, so primitive
            // fields in a superclass are not checked here.
            for (Field field : dtoClass.getDeclaredFields()) {
                // Static fields, such as serialVersionUID, are allowed to be primitive; an
                // instance field int age fails.
                if (!Modifier.isStatic(field.getModifiers()) && field.getType().isPrimitive()) {
                    String msg = MessageFormat.format("Service:{0},方法:{1} 的{2}属性{3}必须使用包装类型", method.getDeclaringClass().getName(),
                            method.getName(), dtoClass.getName(), field.getName());
                    log.error(msg);
                    throw new RuntimeException(msg);
                }
            }
        }
    }
}
