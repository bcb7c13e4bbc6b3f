/*
 * Hystrix concurrency strategy that carries the caller thread's Spring request attributes and MDC
 * map onto the Hystrix worker thread. The constructor installs this strategy globally in
 * HystrixPlugins, and wrapCallable takes a snapshot on the submitting thread, then sets it up and
 * tears it down around each call on the worker.
 */
package sog.base.service.handler;

import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.eventnotifier.HystrixEventNotifier;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisher;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesStrategy;

import java.util.Map;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Hystrix线程隔离时，将调用方线程的RequestAttributes和MDC传递到Hystrix线程中
 */
@Slf4j
public class SogRequestAttributeHystrixConcurrencyStrategy extends HystrixConcurrencyStrategy {

    /**
     * HystrixPlugins accepts a concurrency strategy only once, so the current hook, notifier,
     * publisher and properties strategy are read first, everything is reset, and they are
     * registered again beside this one.
     */
    public SogRequestAttributeHystrixConcurrencyStrategy() {
        // 保留已注册的其他插件，重置后注册本策略
        HystrixCommandExecutionHook commandExecutionHook = HystrixPlugins.getInstance().getCommandExecutionHook();
        HystrixEventNotifier eventNotifier = HystrixPlugins.getInstance().getEventNotifier();
        HystrixMetricsPublisher metricsPublisher = HystrixPlugins.getInstance().getMetricsPublisher();
        HystrixPropertiesStrategy propertiesStrategy = HystrixPlugins.getInstance().getPropertiesStrategy();
        HystrixPlugins.reset();
        HystrixPlugins.getInstance().registerConcurrencyStrategy(this);
        HystrixPlugins.getInstance().registerCommandExecutionHook(commandExecutionHook);
        HystrixPlugins.getInstance().registerEventNotifier(eventNotifier);
        HystrixPlugins.getInstance().registerMetricsPublisher(metricsPublisher);
        HystrixPlugins.getInstance().registerPropertiesStrategy(propertiesStrategy);
        log.info("初始化{}", SogRequestAttributeHystrixConcurrencyStrategy.class.getName());
    }

    @Override
    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        // Both values are read here, on the submitting thread, because the lambda later runs on a
        // Hystrix pool thread where they are absent.
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        Map<String, String> contextMap = MDC.getCopyOfContextMap();
        return () -> {
            try {
                RequestContextHolder.setRequestAttributes(requestAttributes);
                // getCopyOfContextMap returns null when the caller had no MDC entries, so
                // setContextMap is skipped.
                if (contextMap != null) {
                    MDC.setContextMap(contextMap);
                }
                return callable.call();
            } finally {
                // Pool threads are reused, so clearing in finally keeps one request's attributes
                // and MDC from leaking into the next command.
                RequestContextHolder.resetRequestAttributes();
                MDC.clear();
            }
        };
    }
}
