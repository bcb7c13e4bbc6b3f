/*
 * Base contract for a rule check on one element T, with a shared test that exempts compiler-made
 * methods.
 */
package sog.base.service.validator.spi;

import java.lang.reflect.Method;

import javax.validation.Validator;

/**
 * 代码规范验证器，mapper和service验证器的共同父接口
 */
public interface CodeValidator<T> {

    void validate(Validator validator, T t);

    /**
     * 编译器生成的方法（synthetic、bridge）不受命名等规范约束，不验证
     */
    default boolean isIgnoreCodeValidate(Method method) {
        return method.isSynthetic() || method.isBridge();
    }
}
