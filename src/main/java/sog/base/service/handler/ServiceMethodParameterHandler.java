/*
 * Works out the names that a service method's arguments are bound by, position by position. It
 * starts from the implementation's compiled names and finds the interface method through
 * ServiceMethodCache, first by exact key and then by path-variable templates. Names from Swagger
 * annotations on that interface method then overwrite slots; if no interface method is found, the
 * compiled names are returned unchanged.
 */
package sog.base.service.handler;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiParam;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;

import sog.base.commons.util.StringUtils;
import sog.base.service.exception.ApiServiceException;

/**
 * 不加任何注解的服务方法参数名称读取处理类
 *
 **/
public class ServiceMethodParameterHandler {

    /**
     * 获取当前method的参数名称,参数名称按从上到下的顺序的实际参数名称
     *
     * @param reqURI
     * @param method
     * @return
     */
    public static String[] getMethodParamNames(String reqURI, Method method) throws ApiServiceException {
        // Names come from the class file's local variable table, so they are the implementation
        // method's own names, not the interface's.
        LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();
        //没有参数注解的时候，使用实际参数名称
        String[] parameterNames = discoverer.getParameterNames(method);

        // Keys are stored without a leading slash and end in the HTTP method, e.g. user/list/GET,
        // so a literal request key is tried first.
        Method interfaceMethod = ServiceMethodCache.serviceInterfaceMethodCache.get(reqURI);
        if (interfaceMethod == null) {
            //考虑路径变量
            reqURI = "/" + reqURI;
            // The slash is added only for template matching; the first template that matches, in
            // key-set iteration order, decides the interface method.
            for (String serviceMethodKey : ServiceMethodCache.pathVariableServiceMethodCache.keySet()) {
                PatternsRequestCondition patterns = new PatternsRequestCondition(serviceMethodKey);
                List<String> patternUrls = patterns.getMatchingPatterns(reqURI);
                if (patternUrls != null && !patternUrls.isEmpty()) {
                    interfaceMethod = ServiceMethodCache.serviceInterfaceMethodCache.get(serviceMethodKey);
                    break;
                }
            }
        }
        if (interfaceMethod == null) {
            return parameterNames;
        }

        //先按顺序写入ApiImplicitParams中的名称，再由参数上的ApiParam或方法上的ApiImplicitParam覆盖
        //如果都没有参数注解，那么就取实际参数名称

        //处理ApiImplicitParams
        ApiImplicitParams apiImplicitParams = interfaceMethod.getAnnotation(ApiImplicitParams.class);
        // Blank names are skipped without taking a slot, so later names shift left: names "", "id"
        // put "id" in slot 0. Names beyond the method's parameters (header params, say) are ignored.
        if (apiImplicitParams != null) {
            int index = 0;
            for (ApiImplicitParam apiImplicitParam : apiImplicitParams.value()) {
                if (apiImplicitParam != null && StringUtils.isNotBlank(apiImplicitParam.name()) && index < parameterNames.length) {
                    parameterNames[index++] = apiImplicitParam.name();
                }
            }
        }
        // Slots follow interface parameter positions, which line up with the implementation
        // because the listener found it with the same parameter types. If a parameter has a
        // non-blank ApiParam name, that name takes its slot. Otherwise a non-blank method-level
        // ApiImplicitParam name takes the current slot and ends the walk. Otherwise the slot keeps
        // its earlier name. Example: for (a, b) with ApiParam "bid" on b only, the result is
        // {compiled a, "bid"}.
        Parameter[] parameters = interfaceMethod.getParameters();
        int index = 0;
        for (Parameter parameter : parameters) {
            ApiParam apiParam = parameter.getAnnotation(ApiParam.class);
            if (apiParam != null && StringUtils.isNotBlank(apiParam.name())) {
                parameterNames[index++] = apiParam.name();
                continue;
            }
            ApiImplicitParam apiImplicitParam = interfaceMethod.getAnnotation(ApiImplicitParam.class);
            if (apiImplicitParam != null && StringUtils.isNotBlank(apiImplicitParam.name())) {
                parameterNames[index++] = apiImplicitParam.name();
                break;
            }
            index++;
        }
        return parameterNames;
    }

}
