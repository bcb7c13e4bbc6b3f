package sog.base.service.validator;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import sog.base.service.validator.spi.MapperCodeValidator;

@Slf4j
public class MapperMethodParameterTypeValidator extends AbstractMapperValidator implements MapperCodeValidator<Method> {

    @Override
    public void validate(Validator validator, Method method) {

        if (isIgnoreCodeValidate(method)) {
            return;
        }
        Class[] parameterTypes = method.getParameterTypes();
        Class targetClass = method.getDeclaringClass();
        // A parameter that passes the shared rule needs no further checks; the later parameters
        // are still examined.
        for (Class parameterClass : parameterTypes) {
            if(super.isReqValidRule(parameterClass)){
                continue;
            }
            Class parameterSuperType = parameterClass.getSuperclass();
            // Other parameters must directly extend BasePO or BaseEntity. A direct BaseEntity
            // subclass has already passed above, so in practice only BasePO reaches the later
            // checks.
            if(parameterSuperType == null || (!parameterSuperType.getName().equals(BASE_PO) && !parameterSuperType.getName().equals(BASE_ENTITY))){
                String msg = MessageFormat.format("Mapper:{0},方法:{1} 的输入参数实体必须继承{2}或{3}或{4}", targetClass.getName(), method.getName(),BASE_PO,PAGE_QUERY_REQ,BASE_ENTITY);
                log.error(msg);
                throw new RuntimeException(msg);
            }
            // The full class name must end in "PO", and its package name must contain "data.po".
            if (!parameterClass.getName().endsWith(SUFFIX)) {
                String msg = MessageFormat.format("Mapper:{0},方法:{1} 的输入参数实体必须以{2}结尾", targetClass.getName(), method.getName(),SUFFIX);
                log.error(msg);
                throw new RuntimeException(msg);
            }
            if (!parameterClass.getPackage().getName().contains(PACKAGE_NAME)) {
                String msg = MessageFormat.format("Mapper:{0},方法:{1} 的输入参数实体必须放在{2}包或其子包下", targetClass.getName(), method.getName(),PACKAGE_NAME);
                log.error(msg);
                throw new RuntimeException(msg);
            }
        }
    }

}
