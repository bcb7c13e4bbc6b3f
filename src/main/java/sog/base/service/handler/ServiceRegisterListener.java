/*
 * Registers API service methods once the Spring context has refreshed. After the framework
 * properties pass validation, it takes every bean marked with @EnableApiMethod, unwraps any proxy
 * to its class, and collects the interfaces that class and its superclasses implement. Each
 * interface method carrying @ApiMethod is matched to the public implementing method. The pair is
 * stored in the static maps of ServiceMethodCache, keyed by declaring class plus method name and
 * by trimmed path plus HTTP method. The fields beanName and beanClass hold the class being
 * registered, so getBeanName resolves its name once per class.
 */
package sog.base.service.handler;

import io.swagger.annotations.ApiOperation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import sog.base.api.annotation.ApiMethod;
import sog.base.api.annotation.EnableApiMethod;
import sog.base.apollo.client.enums.EnvEnum;
import sog.base.commons.util.StringUtils;
import sog.base.service.config.properties.SogServiceProperties;
import sog.base.service.exception.ApiServiceException;

/**
 * 基础框架的服务实现类启动Event接收处理类
 **/
@Slf4j
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ServiceRegisterListener implements ApplicationListener<ContextRefreshedEvent> {
    @Resource
    private ApplicationContext applicationContext;

    /**
     * Optional bean; when none exists the field stays null and the local-only check at the end of
     * onApplicationEvent is skipped.
     */
    @Autowired(required = false)
    private CodeValidatorHandler codeValidatorHandler;

    /**
     * Cached bean name of the class in register; cleared per class and filled lazily by
     * getBeanName, so it must not carry over between classes.
     */
    private String beanName;

    /**
     * 正在注册的服务实现类，Bean名称由它得出（服务方法可能继承自父类）
     */
    private Class beanClass;

    /**
     * Static, so once set every later ContextRefreshedEvent, such as one from a child context or a
     * repeated refresh, skips the work below.
     */
    private static boolean isLoaded = false;
    @Resource
    private SogServiceProperties sogServiceProperties;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (isLoaded) {
            return;
        }
        //启动前，检查基础框架相关的配置属性值的正确性
        SogServicePropertiesConfigValidator sogServicePropertiesConfigValidator
                = new SogServicePropertiesConfigValidator(sogServiceProperties);
        // Runs before isLoaded is set, so if validation throws, the flag stays false and a later
        // refresh event would try again.
        sogServicePropertiesConfigValidator.validate();

        // Set before registration, so an exception from register, such as a duplicate path, still
        // leaves the flag true.
        isLoaded = true;

        log.info(">>>>>>>>>>>>>>>>>>>>>>>>开始：注册服务>>>>>>>>>>>>>>>>>>>>>>>>");
        long beginTime = System.currentTimeMillis();
        Map<String, Object> beanMap = this.applicationContext.getBeansWithAnnotation(EnableApiMethod.class);
        Collection<Object> objects = beanMap.values();
        for (Object proxyObj : objects) {
            // Proxies are unwrapped so that reflection sees the implementation class's own methods
            // and annotations, such as @Service, rather than the proxy class.
            register(AopUtils.getTargetClass(proxyObj));
        }
        Long costMs = System.currentTimeMillis() - beginTime;
        // Elapsed milliseconds divided by 1000 as a float; for example, 1530 ms is logged as 1.53.
        log.info(">>>>>>>>>>>>>>>>>>>>>>>>结束：注册服务,耗时:{} s>>>>>>>>>>>>>>>>>>>>>>>>", Float.valueOf(costMs.floatValue() / 1000));

        //仅在本地环境且存在CodeValidatorHandler时执行代码校验
        if (codeValidatorHandler != null && this.sogServiceProperties.getEnv() == EnvEnum.LOCAL) {
            codeValidatorHandler.validate();
        }
    }


    /**
     * 注册服务接口的类
     *
     * @param targetClass
     */
    private void register(Class targetClass) {
        // A set, so an interface reached from both the class and a superclass is processed once.
        Set<Class> interfaceClasss = new HashSet<>();
        //**********求得所有的接口类
        getInterfaceClasses(targetClass, interfaceClasss);
        List<Method> interfaceMethods = new ArrayList<>();
        boolean isEnableApiMethod = false;
        for (Class interfaceClass : interfaceClasss) {
            if (!interfaceClass.isAnnotationPresent(EnableApiMethod.class)) {
                continue;
            }
            EnableApiMethod enableApiMethod = (EnableApiMethod) interfaceClass.getDeclaredAnnotation(EnableApiMethod.class);
            // Keyed by implementation class name; with several annotated interfaces, the one
            // visited last in HashSet order is kept.
            ServiceMethodCache.enableApiMethodCache.put(targetClass.getName(), enableApiMethod);
            isEnableApiMethod = true;
            // getDeclaredMethods gives only methods declared on this interface itself, not those
            // it inherits from superinterfaces.
            Method[] tempMethods = interfaceClass.getDeclaredMethods();
            for (Method tempMethod : tempMethods) {
                ApiMethod apiMethod = tempMethod.getAnnotation(ApiMethod.class);
                if (apiMethod != null) {
                    interfaceMethods.add(tempMethod);
                } else {
                    log.error(MessageFormat.format(">>>>>>服务 {0} 中的服务方法 {1} 未使用@ApiMethod注解，将不提供API服务功能", interfaceClass.getSimpleName(), tempMethod.getName()));
                }
            }
        }
        // Returns before beanName and beanClass change, so they still describe the previously
        // registered class.
        if (isEnableApiMethod == false) {
            log.error(MessageFormat.format(">>>>>>服务 {0} 类的接口未使用@EnableApiMethod开启API功能，将不提供API服务功能", targetClass.getSimpleName()));
            return;
        }

        //###### @ApiMethod注解的方法
        this.beanName = null;
        // Must be set before addServiceMethodCache runs, because getBeanName reads the class from
        // this field, not from its argument.
        this.beanClass = targetClass;

        // beanName was cleared just above, so getBeanName works it out once from this class, even
        // for a method inherited from a superclass, and all its paths share it.
        log.info("***************************开始注册服务 {} ***************************", targetClass.getSimpleName());
        for (Method interfaceMethod : interfaceMethods) {
            //获取接口方法在实现服务方法中求出具体的注册服务接口方法
            try {
                // getMethod also finds inherited public methods, so the result's declaring class
                // may be a superclass; with no public match it throws, the miss is logged and the
                // loop continues.
                Method method = targetClass.getMethod(interfaceMethod.getName(), interfaceMethod.getParameterTypes());
                ApiMethod apiMethod = interfaceMethod.getAnnotation(ApiMethod.class);
                // Overloads of one name share a key, so the one registered later overwrites the
                // earlier entry.
                ServiceMethodCache.apiMethodCache.put(getMethodKey(method), apiMethod);
                // Keyed by the interface method and pointing at the implementation, whereas the
                // line above is keyed by the implementation.
                ServiceMethodCache.methodCache.put(getMethodKey(interfaceMethod), method);
                ApiOperation apiOperation = interfaceMethod.getAnnotation(ApiOperation.class);
                if (apiOperation != null) {
                    ServiceMethodCache.apiOperationCache.put(getMethodKey(method), apiOperation);
                }
                // Path registration comes last, so the three caches above are already filled even
                // if this throws for a duplicate path.
                addServiceMethodCache(interfaceMethod, method);
            } catch (NoSuchMethodException e) {
                log.error(MessageFormat.format(">>>>>>服务 {0} 中的服务方法{1}未被当前类实现，将不提供API服务功能", targetClass.getSimpleName(), interfaceMethod.getName()));
            }
        }
        log.info("***************************成功注册服务 {} ***************************", targetClass.getSimpleName());
        log.info("                                      ");
        log.info("                                      ");
    }


    /**
     * 递归收集接口类
     *
     * @param targetClass     目标类
     * @param interfaceClasss 接口类集合
     */
    private void getInterfaceClasses(Class targetClass, Set<Class> interfaceClasss) {
        // Only interfaces the class names directly, not the superinterfaces of those interfaces.
        Class[] interfaces = targetClass.getInterfaces();
        if (interfaces != null) {
            interfaceClasss.addAll(Arrays.asList(interfaces));
        }
        // Recursion continues only while the next superclass itself names interfaces; one that
        // names none ends the walk, even if its ancestors do.
        if (targetClass.getSuperclass() != null
                && targetClass.getSuperclass().getInterfaces().length > 0) {
            getInterfaceClasses(targetClass.getSuperclass(), interfaceClasss);
        }
    }

    private void addDefaultServiceMethodCache(Method interfaceMethod, Method method) {
        String defaultServiceKey = getBeanName(method) + "/" + method.getName();
        log.info(">>>>>>请求路径:{}，服务方法:{} 的服务注册成功", defaultServiceKey, method.getName());
        ServiceMethodCache.nonPathVariableServiceMethodCache.put(defaultServiceKey, method);
        ServiceMethodCache.serviceInterfaceMethodCache.put(defaultServiceKey, interfaceMethod);
    }


    private void addServiceMethodCache(Method interfaceMethod, Method method) {
        ApiMethod apiMethod = interfaceMethod.getAnnotation(ApiMethod.class);
        String reqMethod = apiMethod.method().name();
        for (String path : apiMethod.path()) {
            //去掉首尾的"/"，并以请求方式结尾
            path = StringUtils.removeCharacterAtBeginAndEnd(path, "/");
            // With HTTP method GET, a trimmed path user/list becomes the key user/list/GET; an
            // empty path array registers nothing here.
            path = path + "/" + reqMethod;
            // Literal and templated paths registered so far are checked. The same path under another
            // HTTP method gives a different key and is allowed.
            if (ServiceMethodCache.nonPathVariableServiceMethodCache.containsKey(path)
                    || ServiceMethodCache.pathVariableServiceMethodCache.containsKey(path)) {
                String msg = MessageFormat.format("服务{0},方法{1},请求路径{2},请求方式{3} 已存在，请确保请求路径+请求方式唯一", interfaceMethod.getDeclaringClass().getName(), interfaceMethod.getName(), ServiceMethodHandler.removeReqMethodAtEnd(path), reqMethod);
                log.error(msg);
                // Propagates out of onApplicationEvent, so registration stops at the first
                // duplicate while the paths added before it stay cached.
                throw new ApiServiceException("PATH_DUPLICATE", msg);
            }
            // Any path containing a brace counts as templated; the check above compares exact
            // strings, so user/{id}/GET and user/{uid}/GET are both accepted.
            if (path.contains("{")) {
                //路径变量
                ServiceMethodCache.pathVariableServiceMethodCache.put(path, method);
            } else {
                //非路径变量
                ServiceMethodCache.nonPathVariableServiceMethodCache.put(path, method);
            }
            // Both maps receive every path, whether literal or templated.
            ServiceMethodCache.serviceInterfaceMethodCache.put(path, interfaceMethod);
            ServiceMethodCache.allServiceMethodCache.put(path, method);

            // Every path of one class gets the same value, since getBeanName returns the name
            // cached for that class.
            ServiceMethodCache.beanNameCache.put(getMethodKey(method), getBeanName(method));
            log.info(">>>>>>请求路径:{}，请求方式:{}，服务接口:{}，服务方法:{} 的服务注册成功", path, apiMethod.method().toString(), interfaceMethod.getDeclaringClass().getSimpleName(), method.getName());
        }
    }

    /**
     * 获取当前实现类的BeanName
     *
     * @param method
     * @return
     */
    private String getBeanName(Method method) {
        if (this.beanName != null) {
            return this.beanName;
        }
        Class clazz = this.beanClass;
        // getAnnotation returns null when @Service is absent, and instanceof is false for null, so
        // that case falls through to the default name.
        Annotation annotation = clazz.getAnnotation(Service.class);
        if (annotation instanceof Service) {
            Service service = Service.class.cast(annotation);
            if (StringUtils.isNotBlank(service.value())) {
                this.beanName = service.value();
                return this.beanName;
            }
        }
        String beanClassName = clazz.getSimpleName();
        Character first = Character.toLowerCase(beanClassName.charAt(0));
        // The default lowercases only the first character; for example, OrderServiceImpl becomes
        // orderServiceImpl.
        this.beanName = first + beanClassName.substring(1);
        return this.beanName;
    }


    private String getMethodKey(Method method) {
        // Uses the declaring class, so a method inherited from a superclass is keyed by that
        // superclass's name and shared by every subclass that registers it.
        return method.getDeclaringClass().getName() + "." + method.getName();
    }
}
