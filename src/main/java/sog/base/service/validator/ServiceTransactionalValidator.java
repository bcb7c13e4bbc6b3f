/*
 * Fails a service method that relies on @Transactional when the application context has no
 * PlatformTransactionManager bean, by logging and throwing a RuntimeException. Methods without the
 * annotation on the method or its declaring class pass without the context being looked at.
 */
package sog.base.service.validator;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

import sog.base.service.validator.spi.ServiceCodeValidator;

/**
 * 使用@Transactional的服务方法，容器中必须有事务管理器，否则注解不起作用
 */
@Slf4j
public class ServiceTransactionalValidator implements ServiceCodeValidator<Method> {

    private final ApplicationContext applicationContext;

    public ServiceTransactionalValidator(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void validate(Validator validator, Method method) {
        if (isIgnoreCodeValidate(method)) {
            return;
        }
        // hasAnnotation searches meta-annotations and the type hierarchy, and the declaring class
        // is checked as well, so one class-level annotation puts every method of that class under
        // this rule.
        if (!AnnotatedElementUtils.hasAnnotation(method, Transactional.class)
                && !AnnotatedElementUtils.hasAnnotation(method.getDeclaringClass(), Transactional.class)) {
            return;
        }
        // Only the count of names matters. Zero fails, while one or more passes, with no check of
        // which manager the annotation would use.
        if (applicationContext.getBeanNamesForType(PlatformTransactionManager.class).length == 0) {
            String msg = MessageFormat.format("Service:{0},方法:{1} 使用了@Transactional，但未配置事务管理器{2}", method.getDeclaringClass().getName(),
                    method.getName(), PlatformTransactionManager.class.getName());
            log.error(msg);
            throw new RuntimeException(msg);
        }
    }
}
