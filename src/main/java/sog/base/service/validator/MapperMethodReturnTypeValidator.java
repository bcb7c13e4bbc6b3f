/*
 * Rejects mapper methods whose return type is neither accepted by the shared rule, annotated with
 * MyBatis-Plus TableName, nor a class directly extending BasePO whose name ends in PO and whose
 * package name contains data.po. The checks run in that order and the first failure throws a
 * RuntimeException.
 */
package sog.base.service.validator;

import com.baomidou.mybatisplus.annotation.TableName;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import sog.base.service.validator.spi.MapperCodeValidator;

@Slf4j
public class MapperMethodReturnTypeValidator extends AbstractMapperValidator implements MapperCodeValidator<Method> {

    @Override
    public void validate(Validator validator, Method method) {
        if (isIgnoreCodeValidate(method)) {
            return;
        }
        Class returnType = method.getReturnType();
        Class targetClass = method.getDeclaringClass();
        //int ,float 等检测
        if (super.isRespValidRule(method)) {
            return;
        }
        //entity生成的dto实体检测
        if (returnType.getAnnotation(TableName.class) != null) {
            return;
        }
        Class returnSuperType = returnType.getSuperclass();
        if (returnSuperType == null || !returnSuperType.getName().equals(BASE_PO)) {
            String msg = MessageFormat.format("Mapper:{0},方法:{1} 的返回实体必须继承{2}或者是{3}", targetClass.getName(), method.getName(), BASE_PO, PAGE_INFO);
            log.error(msg);
            throw new RuntimeException(msg);
        }

        // com.x.data.po.UserPO passes both remaining checks, while com.x.data.po.UserDto fails
        // here.
        if (!returnType.getName().endsWith(SUFFIX)) {
            throw new RuntimeException(MessageFormat.format("Mapper:{0},方法:{1} 的返回实体必须以{2}结尾", targetClass.getName(), method.getName(), SUFFIX));
        }
        if (!returnType.getPackage().getName().contains(PACKAGE_NAME)) {
            String msg = MessageFormat.format("Mapper:{0},方法:{1} 的返回实体必须放在{2}包或其子包下", targetClass.getName(), method.getName(), PACKAGE_NAME);
            log.error(msg);
            throw new RuntimeException(msg);
        }
    }
}
