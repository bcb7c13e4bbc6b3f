/*
 * Enforces verb-prefix naming on public mapper and service methods: a name must start with one of
 * METHOD_NAME_PREFIX unless it starts with test. On failure each line of MESSAGES, the naming
 * guideline, is logged before a RuntimeException names the class and method.
 */
package sog.base.service.validator;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import sog.base.service.validator.spi.MapperCodeValidator;
import sog.base.service.validator.spi.ServiceCodeValidator;

@Slf4j
public class MethodNamingValidator implements MapperCodeValidator<Method>, ServiceCodeValidator<Method> {
    private static final String[] MESSAGES = {
            "1） 获取单个对象的方法用 get/load 做前缀。",
            "2） 获取多个对象的方法用 list/query/find 做前缀。",
            "3） 获取统计值的方法用 count 做前缀。",
            "4） 插入的方法用 save/insert 做前缀。",
            "5） 删除的方法用 remove/delete 做前缀。",
            "6） 修改的方法用 update/modify 做前缀。",
            "7） 批量操作的方法用 updateBatch/insertBatch/saveBatch/removeBatch/deleteBatch 做前缀。",
            "8） 审批操作的方法用 approval/reject/check/ 做前缀。",
            "9） 其它操作的方法用 handle/do 做前缀。",
            "10）其它clear/refresh/reset/login/reg/logout/input/output/revoke/cancel 等",
            "11）invoke/start/stop/bind/restart/is/exists 等"};
    /**
     * Matching is a plain startsWith, so short prefixes admit more than the verb; "is" accepts
     * issueTicket and "do" accepts download. Order does not matter, since any single match ends
     * the search.
     */
    private static final String[] METHOD_NAME_PREFIX = {"load", "get", "list", "query", "find",
            "count", "save", "insert",
            "remove", "delete", "update", "modify", "clear", "refresh", "reset", "login", "reg", "logout", "input", "output",
            "revoke", "cancel", "invoke", "start", "stop", "bind", "restart", "is", "exists", "approval", "reject",
            "check", "handle", "do"};

    /**
     * Checked before the allowed prefixes, so a name such as testAnything is never rejected.
     */
    private static final String[] IGNORE_METHOD_NAME_PREFIX = {"test"};


    @Override
    public void validate(Validator validator, Method method) {
        if (isIgnoreCodeValidate(method)) {
            return;
        }
        //只校验public的方法（接口方法的修饰符为public abstract）
        if (!Modifier.isPublic(method.getModifiers())) {
            return;
        }
        String methodName = method.getName();
        for (String ingoreMethodNamePrefix : IGNORE_METHOD_NAME_PREFIX) {
            if (methodName.startsWith(ingoreMethodNamePrefix)) {
                return;
            }
        }
        boolean isLegal = false;
        for (String methodNamePrefix : METHOD_NAME_PREFIX) {
            if (methodName.startsWith(methodNamePrefix)) {
                isLegal = true;
                break;
            }
        }
        // getUser matches get and passes, while fetchUser matches nothing and fails.
        if (!isLegal) {
            for (String message : MESSAGES) {
                log.error(message);
            }
            String msg = MessageFormat.format("类:{0},方法:{1} 命名不规范,请看以上红色字体提示修正", method.getDeclaringClass().getName(), methodName);
            throw new RuntimeException(msg);
        }
    }

}
