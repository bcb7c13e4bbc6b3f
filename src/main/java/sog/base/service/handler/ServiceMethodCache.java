/*
 * Holds static, process-wide lookup tables that ServiceMethodHandler reads on each request. They
 * map request paths and class.method keys to service methods, bean names and their annotations.
 * All tables are ConcurrentHashMaps, so concurrent reads and writes are allowed, but null keys or
 * values are rejected.
 */
package sog.base.service.handler;

import io.swagger.annotations.ApiOperation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sog.base.api.annotation.ApiMethod;
import sog.base.api.annotation.EnableApiMethod;

/**
 * 服务层方法缓存
 */
public class ServiceMethodCache {
    /**
     * 无路径变量的请求方法缓存,Key: requestURI -- Value：服务方法
     */
    public final static Map<String, Method> nonPathVariableServiceMethodCache = new ConcurrentHashMap<>();
    /**
     * 有路径变量的请求方法缓存,Key: 请求路径模式 -- Value：服务方法
     */
    public final static Map<String, Method> pathVariableServiceMethodCache = new ConcurrentHashMap<>();

    public final static Map<String, Method> allServiceMethodCache = new ConcurrentHashMap<>();
    /**
     * 服务接口方法缓存
     */
    public final static Map<String, Method> serviceInterfaceMethodCache = new ConcurrentHashMap<>();
    /**
     * 服务方法和bean名对应关系缓存，Key:类名.方法名 -- Value:bean name
     */
    public final static Map<String, String> beanNameCache = new ConcurrentHashMap<>();
    /**
     * 服务方法上的ApiMethod注解缓存，Key:类名.方法名
     */
    public final static Map<String, ApiMethod> apiMethodCache = new ConcurrentHashMap<>();

    /**
     * 服务类上的EnableApiMethod注解缓存，Key:类名
     */
    public final static Map<String, EnableApiMethod> enableApiMethodCache = new ConcurrentHashMap<>();

    /**
     * ApiOperation注解缓存
     */
    public final static Map<String, ApiOperation> apiOperationCache = new ConcurrentHashMap<>();

    public final static Map<String, Method> methodCache = new ConcurrentHashMap<>();


    /**
     * Returns a new list copied from the interface-method table, so callers may change it without
     * touching the cache. Its order follows the map's unspecified iteration order.
     */
    public final static List<Method> getAllInterfaceMethods() {
        return new ArrayList<>(serviceInterfaceMethodCache.values());
    }
}
