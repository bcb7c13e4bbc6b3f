/*
 * Around advice on FallbackFactory.create that logs why a Feign fallback is being built, then lets
 * the factory proceed. The first argument is taken as the triggering Throwable, and the fallback
 * from proceed is returned unchanged.
 */
package sog.base.service.handler.defaults;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

import sog.base.commons.util.StringUtils;

@Slf4j
@Aspect
public class DefaultFeignFallbackMethodInterceptor {
    public DefaultFeignFallbackMethodInterceptor() {
        log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + "AOP:" + this.getClass().getSimpleName() + "创建成功<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    @Pointcut("execution(public * feign.hystrix.FallbackFactory.create(..))")
    public void pointcut() {
    }

    @Around("pointcut()")
    public Object excute(ProceedingJoinPoint point) throws Throwable {
        // feign熔断
        Throwable runtimeExecption = (Throwable) point.getArgs()[0];
        // A cause with a blank message is not logged, but the factory still runs.
        if (StringUtils.isNotBlank(runtimeExecption.getMessage())) {
            log.error(">>>>>>触发Feign熔断机制，原因：" + runtimeExecption.getMessage());
        }
        return point.proceed();
    }
}
