/*
 * Enforces base-class and naming rules on every bean annotated with EnableApiMethod, then runs
 * each ServiceCodeValidator over the public methods of the checked class. validate adds the
 * context's ServiceCodeValidator beans to the list given to the constructor and unwraps each AOP
 * proxy to its target class. It then uses getSuperClass to find the class that directly extends
 * AbstractCrudService and checks that this class's name ends in ServiceImpl before calling
 * validateMethod. Any broken rule throws a RuntimeException and stops the loop.
 */
package sog.base.service.validator.spi.defaults;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;

import sog.base.api.annotation.EnableApiMethod;
import sog.base.service.service.AbstractCrudService;
import sog.base.service.validator.spi.ServiceCodeValidator;
import sog.base.service.validator.spi.ServiceCodeValidatorHandler;

@Slf4j
public abstract class AbstractServiceCodeValidatorHandler implements ServiceCodeValidatorHandler {


    private final String BASE_SERVICE = AbstractCrudService.class.getName();

    private final String SUFFIX = "ServiceImpl";

    /**
     * Must accept add, because validate appends the context's validator beans to it.
     */
    private final List<ServiceCodeValidator> serviceCodeValidatorList;

    private final ApplicationContext applicationContext;

    public AbstractServiceCodeValidatorHandler(ApplicationContext applicationContext, List<ServiceCodeValidator> serviceCodeValidatorList) {
        this.applicationContext = applicationContext;
        this.serviceCodeValidatorList = serviceCodeValidatorList;
    }

    @Override
    public void validate(Validator validator) {
        Map<String, ServiceCodeValidator> validatorBeanMap = applicationContext.getBeansOfType(ServiceCodeValidator.class);
        for (ServiceCodeValidator serviceCodeValidator : validatorBeanMap.values()) {
            serviceCodeValidatorList.add(serviceCodeValidator);
        }


        Map<String, Object> beanMap = applicationContext.getBeansWithAnnotation(EnableApiMethod.class);

        Collection<Object> objects = beanMap.values();
        for (Object proxyObj : objects) {
            // Unwraps Spring AOP proxies so the checks see the bean's own class rather than a
            // generated proxy class.
            Class originTargetClass = AopUtils.getTargetClass(proxyObj);

            // For OrderServiceImpl extends AbstractCrudService this is OrderServiceImpl; for
            // Special extends OrderServiceImpl it is still OrderServiceImpl, so the suffix and
            // method checks below apply to that class, not to the bean's own class.
            Class targetClass = getSuperClass(originTargetClass);

            if (targetClass == null) {
                String msg = MessageFormat.format("Service:{0} 必须继承 {1}", originTargetClass.getName(), BASE_SERVICE);
                log.error(msg);
                throw new RuntimeException(msg);
            }

            if (!AbstractCrudService.class.getName().equals(targetClass.getSuperclass().getName())) {
                String msg = MessageFormat.format("Service:{0} 必须继承 {1}", targetClass.getName(), BASE_SERVICE);
                log.error(msg);
                throw new RuntimeException(msg);
            }

            if (!targetClass.getName().endsWith(SUFFIX)) {
                String msg = MessageFormat.format("Service:{0} 必须以{1}结尾", targetClass.getName(), SUFFIX);
                log.error(msg);
                throw new RuntimeException(msg);
            }
            validateMethod(validator, targetClass);
        }


    }

    // Walks up the hierarchy and returns the class that directly extends AbstractCrudService, or null if none does
    private Class getSuperClass(Class targetClass) {
        Class superClass = targetClass.getSuperclass();
        if (superClass == null) {
            return null;
        }
        if (!superClass.getName().equals(AbstractCrudService.class.getName())) {
            return getSuperClass(superClass);
        }

        // Returning the argument rather than superClass is what gives the direct subclass of
        // AbstractCrudService.
        return targetClass;

    }

    protected void validateMethod(Validator validator, Class targetClass) {

        // Only methods declared on this class are checked, not those inherited from
        // AbstractCrudService.
        Method[] methods = targetClass.getDeclaredMethods();


        for (Method method : methods) {

            // The comparison is exact, so only methods whose sole modifier is public reach the
            // validators; public static or public final methods are skipped, as are non-public
            // ones.
            if (method.getModifiers() != Modifier.PUBLIC) {
                continue;
            }

            for (ServiceCodeValidator serviceCodeValidator : serviceCodeValidatorList) {
                serviceCodeValidator.validate(validator, method);
            }

            log.info(MessageFormat.format(">>>>>>>>>>>>>>>>>>>>>>>>服务{0},方法{1}校验完成<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<", targetClass.getName(), method.getName()));
        }

    }

}
