/*
 * Validates a method call's arguments with Bean Validation in two stages: first the method-level
 * constraints on the target method, then each non-null argument that is not a basic type as a
 * bean. Both stages turn a ConstraintViolationException into a ReqParameterIllegalException
 * carrying only the first violation message. The target, method and argument array go straight to
 * BeanValidatorUtils, so they must describe the same call.
 */
package sog.base.service.validator;

import java.lang.reflect.Method;
import java.util.List;

import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import sog.base.commons.util.BaseTypeUtils;
import sog.base.validation.exception.ReqParameterIllegalException;
import sog.base.validation.util.BeanValidatorUtils;
import sog.base.validation.validator.BeanValidator;

public class RequestParameterLegalValidator implements BeanValidator<Object[]> {

    private final Method method;

    private final Object target;

    private final String[] paramNames;

    public RequestParameterLegalValidator(Object target, Method method, String[] paramNames) {
        this.target = target;
        this.method = method;
        this.paramNames = paramNames;
    }

    @Override
    public void validate(Validator validator, Object[] args) {
        //方法级别入参验证
        try {
            validateParameters(validator, args);
            //参数级别入参验证
            for (Object arg : args) {
                if (arg == null) {
                    continue;
                }
                // Types that BaseTypeUtils counts as basic are not validated as beans.
                Class type = arg.getClass();
                if (BaseTypeUtils.isBaseType(type)) {
                    continue;
                }
                BeanValidatorUtils.validate(validator, arg);
            }
        } catch (ReqParameterIllegalException reqEx) {
            throw reqEx;
        } catch (ConstraintViolationException ex) {
            // 返回验证错误信息
            List<String> list = BeanValidatorUtils
                    .extractPropertyAndMessageAsList(ex, ": ");
            StringBuffer buffer = new StringBuffer();
            for (String str : list) {
                buffer.append(str).append("; ");
            }
            throw new ReqParameterIllegalException(list.get(0));
        }

    }

    public void validateParameters(Validator validator, Object[] arg) {
        try {
            BeanValidatorUtils.validateParameters(validator, target, method, arg);
        } catch (ConstraintViolationException ex) {
            // 返回验证错误信息
            List<String> list = BeanValidatorUtils
                    .extractPropertyAndMessageAsList(ex, ": ");
            String msg = "";
            // Drops every dot-separated segment containing "arg" and rejoins the rest;
            // save.arg0.name: must not be null becomes save.name: must not be null.
            String[] msgs = list.get(0).split("\\.");
            for (String temp : msgs) {
                if (!temp.contains("arg")) {
                    msg += temp + ".";
                }
            }
            if (msg.endsWith(".")) {
                msg = msg.substring(0, msg.length() - 1);
            }
            throw new ReqParameterIllegalException(msg);
        }
    }

}
