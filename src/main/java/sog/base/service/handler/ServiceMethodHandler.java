/*
 * Dispatches the current HTTP request to a service method that was registered in
 * ServiceMethodCache. It builds a key from the request path plus the upper-cased verb and tries an
 * exact lookup, then path-variable patterns. It checks the verb against the method's ApiMethod and
 * the caller's inner or outer status against the class's EnableApiMethod. It then binds arguments
 * from the body and parameters, fetches the bean from the Spring context and invokes the method
 * reflectively. Failures during binding and invocation are turned into ApiServiceException or
 * CustomApiServiceException with error codes. Every method is static and reads the request bound
 * to the current thread through RequestContextHolder.
 */
package sog.base.service.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.mybatis.spring.MyBatisSystemException;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;

import sog.base.api.annotation.ApiMethod;
import sog.base.api.annotation.EnableApiMethod;
import sog.base.api.enums.ApiMethodType;
import sog.base.commons.ResultData;
import sog.base.commons.beans.SogServerProperties;
import sog.base.commons.beans.SpringContextUtils;
import sog.base.commons.util.ExceptionUtils;
import sog.base.commons.util.StringUtils;
import sog.base.service.data.enums.BaseEnum;
import sog.base.service.exception.ApiServiceException;
import sog.base.service.exception.BusinessException;
import sog.base.service.exception.CustomApiServiceException;
import sog.base.service.exception.CustomBusinessException;
import sog.base.service.exception.ErrorCode;
import sog.base.service.handler.mybatisplus.EnumValueTypeHandler;
import sog.base.service.utils.BasicTypeValueConvertUtils;
import sog.base.validation.exception.ReqParameterIllegalException;

/**
 * 服务方法处理类
 */
@Slf4j
public class ServiceMethodHandler {

    /**
     * Fetched from the Spring context on the first getReqURI call and reused afterwards.
     */
    private static SogServerProperties sogServerProperties = null;

    /**
     * 执行当前请求对应的服务方法
     *
     * @param reqBodyData
     * @param paramMap
     * @return
     */
    public static ResultData execute(Object reqBodyData, Map<String, String> paramMap) throws ApiServiceException {
        //URI以请求方法结尾，如：menu/page/GET
        String reqURI = getReqURI();
        // 处理普通的服务方法映射关系
        Method method = ServiceMethodCache.nonPathVariableServiceMethodCache.get(reqURI);
        // 处理URL变量值的服务方法映射关系
        if (method == null) {
            // Besides returning the method, this call puts the extracted URI variables into the
            // caller's paramMap, so a path like xxx/demo/123 adds name=demo and id=123 before the
            // arguments are bound.
            method = resolvePathVariable(paramMap);
            if (method == null) {
                String reqPath = removeReqMethodAtEnd(reqURI);
                log.error("无法找到{}的请求服务方法,获取到的reqURI={}", reqPath, reqURI);
                throw new ApiServiceException("SERVICE_METHOD_NOT_EXISTS", "未找到请求{" + reqPath + "}的服务方法");
            }
        }
        // 根据服务方法上ApiMethod.method()属性定义，验证请求方法是否匹配，如：GET请求无法应用PUT请求。
        // 如果ApiMethod.method()属性不存在，则允许任何请求方法进行请求
        if (!isAllowRequestMethod(method)) {
            // The message shows the raw request method, for example "post".
            throw new ApiServiceException("REQUEST_METHOD_NOT_SUPPORTED", MessageFormat.format("请求方式{0}不被支持", getRequest().getMethod()));
        }
        // 外网只允许调用EnableApiMethod.type不为INNER的接口
        // 内网只允许调用EnableApiMethod.type为INNER的接口
        // 验证接口是否有权限进行调用
        EnableApiMethod enableApiMethod = ServiceMethodCache.enableApiMethodCache.get(method.getDeclaringClass().getName());
        // Inner callers may reach only classes typed INNER, and outside callers only the other
        // types; a mismatch in either direction gives ILLEGAL_INVOCATION. The EnableApiMethod is
        // looked up by the declaring class name.
        if (isInnerServiceInvocation()) {
            // 只允许调用内网接口
            if (!enableApiMethod.type().equals(ApiMethodType.INNER)) {
                log.error(">>>>>>内网接口调用只允许调用ApiMethod.type=INNER的接口");
                throw new ApiServiceException(ErrorCode.ILLEGAL_INVOCATION.code(), ErrorCode.ILLEGAL_INVOCATION.message());
            }
        } else {
            // 只允许调用外网接口
            if (enableApiMethod.type().equals(ApiMethodType.INNER)) {
                log.error(">>>>>>外网接口调用只允许调用ApiMethod.type=OUTER或ApiMethod.type=DEFAULT的接口");
                throw new ApiServiceException(ErrorCode.ILLEGAL_INVOCATION.code(), ErrorCode.ILLEGAL_INVOCATION.message());
            }
        }

        // Only argument binding, the bean lookup and the invocation are inside this try. The
        // earlier lookup and permission failures propagate without translation.
        try {
            // 根据服务方法的参数名称获取请求参数的值
            Object[] args = getParamValue(reqBodyData, paramMap, method);
            // 获取方法实现类所定义的Spring Bean名称，再从Spring容器中获取Bean
            String beanName = ServiceMethodCache.beanNameCache.get(getMethodKey(method));
            Object bean = SpringContextUtils.getBean(beanName);
            if (bean == null) {
                throw new ApiServiceException("SERVICE_NOT_EXISTS", MessageFormat.format("无法找到{0}的服务", beanName));
            }
            // Spring's ReflectionUtils unwraps InvocationTargetException, so runtime exceptions
            // thrown by the service method reach the catch clauses below as themselves.
            Object result = ReflectionUtils.invokeMethod(method, bean, args);
            // The JSON content type is set only on success; the error paths leave the response
            // type untouched.
            setContentType();
            return ResultData.success(result);
        } catch (ApiServiceException apiEx) {
            log.error(apiEx.getMessage(), apiEx);
            throw apiEx;
        } catch (ReqParameterIllegalException argEx) {
            log.error(argEx.getMessage(), argEx);
            throw new ApiServiceException("PARAMETER_IS_ILLEGAL", ExceptionUtils.getOriginalExMsg(argEx));
        } catch (CustomBusinessException custEx) {
            log.error(custEx.getMessage(), custEx);
            throw new CustomApiServiceException(custEx.getErrorCode(), custEx.getErrorTitle(), custEx.getErrorMsg());
        } catch (BusinessException buEx) {
            log.error(buEx.getMessage(), buEx);
            // A BusinessException that carries a non-blank code keeps that code and reports the
            // root cause's message. Otherwise it is reported as BUSINESS_ERROR with its own
            // errorMsg.
            if (StringUtils.isNotBlank(buEx.getErrorCode())) {
                throw new ApiServiceException(buEx.getErrorCode(), ExceptionUtils.getOriginalExMsg(buEx));
            }
            throw new ApiServiceException("BUSINESS_ERROR", buEx.getErrorMsg());
        } catch (AccessDeniedException accessDeniedException) {
            // token角色或权限匹配限制，没有相应的访问权限
            throw new ApiServiceException(ErrorCode.ACCESS_DENIED.code(), ErrorCode.ACCESS_DENIED.message());
        } catch (AuthenticationCredentialsNotFoundException auCre) {
            //请求服务器没有携带token或token无效
            throw new ApiServiceException(ErrorCode.TOKEN_NOT_EXIST.code(), ErrorCode.TOKEN_NOT_EXIST.message());
        } catch (IllegalArgumentException argEx) {
            log.error(argEx.getMessage(), argEx);
            throw new ApiServiceException("PARAMETER_IS_ILLEGAL", ExceptionUtils.getOriginalExMsg(argEx));
        } catch (Exception e) {
            // Unmatched exceptions become SERVICE_BUSY. The exception is a root-cause SQLException
            // whose message starts with "Incorrect string value:", which becomes
            // INCORRECT_CHARACTER.
            if (e instanceof MyBatisSystemException) {
                log.error("SQL语法不正确或SQL语句不完整");
            }
            e.printStackTrace();
            log.error(e.getMessage(), e);
            Throwable originEx = ExceptionUtils.getOriginalEx(e);
            if (originEx != null && originEx instanceof SQLException &&
                    originEx.getMessage() != null && originEx.getMessage().startsWith("Incorrect string value:")) {
                throw new ApiServiceException(ErrorCode.INCORRECT_CHARACTER.code(), ErrorCode.INCORRECT_CHARACTER.message());
            }
            throw new ApiServiceException(ErrorCode.SERVICE_BUSY.code(), ErrorCode.SERVICE_BUSY.message());
        }
    }

    /**
     * 如果URL以请求方法结尾，将请求方法去掉,并返回
     *
     * @param reqURI
     * @return
     */
    public static String removeReqMethodAtEnd(String reqURI) {
        // Only the last path segment is dropped, and only when it ends with an upper-case verb
        // name: "menu/page/GET" gives "menu/page", while "menu/page" is returned unchanged.
        String reqPath = reqURI;
        if (reqURI.endsWith(RequestMethod.GET.name())
                || reqURI.endsWith(RequestMethod.PUT.name())
                || reqURI.endsWith(RequestMethod.POST.name())
                || reqURI.endsWith(RequestMethod.DELETE.name())
                || reqURI.endsWith(RequestMethod.PATCH.name())) {
            reqPath = reqURI.substring(0, reqURI.lastIndexOf("/"));
        }
        return reqPath;
    }

    /**
     * 具有PathVariable路由变量的方法处理，处理映射关系
     * 如：Object xxx(@PathVariable("name")String name, @PathVariable("id")String id)
     * 当请求路由为：xxx/demo/123 映射为：/xxx/{name}/{id}
     * 其中：name=demo,id=123将保存在paramMap中
     */
    private static Method resolvePathVariable(Map<String, String> paramMap) {
        // The key includes the trailing verb segment, for example xxx/demo/123/GET, so it is
        // matched against the cached pattern keys as a whole.
        String reqURI = getReqURI();
        // 请求URI需以/开头才能与路径模式匹配
        reqURI = "/" + reqURI;
        for (String serviceMethodKey : ServiceMethodCache.pathVariableServiceMethodCache.keySet()) {
            // Keys are tried in the map's iteration order, and the first key whose pattern matches
            // wins. An empty match list means this key does not apply.
            PatternsRequestCondition patterns = new PatternsRequestCondition(serviceMethodKey);
            List<String> patternUrls = patterns.getMatchingPatterns(reqURI);
            if (patternUrls == null || patternUrls.isEmpty()) {
                continue;
            }
            try {
                try {
                    AntPathMatcher pathMatcher = new AntPathMatcher();
                    // The key is prefixed with "/" to line up with reqURI. The pattern
                    // /xxx/{name}/{id} against /xxx/demo/123 yields name=demo and id=123.
                    Map<String, String> uriVariables = pathMatcher.extractUriTemplateVariables("/" + serviceMethodKey, reqURI);
                    paramMap.putAll(uriVariables);
                } catch (IllegalStateException ex) {
                    log.error(">>>>>>无法解析URL变量值的参数，请确认");
                    throw new ApiServiceException(ex);
                }
            } catch (Throwable e) {
                return ServiceMethodCache.pathVariableServiceMethodCache.get(serviceMethodKey);
            }
            return ServiceMethodCache.pathVariableServiceMethodCache.get(serviceMethodKey);
        }
        return null;
    }

    /**
     * 判断服务方法实现是否允许本次请求方法(GET|PUT|POST|DELETE)
     *
     * @param method
     * @return
     */
    private static boolean isAllowRequestMethod(Method method) {
        // 获取服务方法实现上的ApiMethod注解
        ApiMethod apiMethod = ServiceMethodCache.apiMethodCache.get(getMethodKey(method));
        // A null ApiMethod.method() allows any verb; otherwise the verb names are compared
        // ignoring case. The cache entry is looked up by the class-plus-name key from
        // getMethodKey.
        if (apiMethod.method() != null) {
            // 类型一致就直接return，否则就不允许
            if (apiMethod.method().name().equalsIgnoreCase(getRequest().getMethod())) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取当前请求对像
     *
     * @return
     */
    private static HttpServletRequest getRequest() {
        // This reads the request bound to the current thread, so it needs an active servlet
        // request.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return requestAttributes.getRequest();
    }

    /**
     * 获取当前响应对像
     *
     * @return
     */
    private static HttpServletResponse getResponse() {
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
    }

    /**
     * 设置响应对象当前ContentType
     */
    private static void setContentType() {
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // The null check makes this a no-op when no request is bound to the thread.
        if (requestAttributes != null) {
            HttpServletResponse response = requestAttributes.getResponse();
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        }
    }

    /**
     * 通过paramMap对象，获取到Method参数的值
     */
    private static Object[] getParamValue(Object reqBodyData, Map<String, String> paramMap, Method method) throws ApiServiceException {
        // Stays null for a method with no parameters, which reflective invocation treats as an
        // empty argument list.
        Object[] args = null;
        Class[] types = method.getParameterTypes();
        // Primitive parameters are rejected up front, because an absent value is bound as null
        // below.
        for (Class clazz : types) {
            if (clazz.isPrimitive()) {
                throw new ApiServiceException("服务方法" + method.getName() + "的请求参数类型不能是基本类型[" + clazz.getName() + "]");
            }
        }
        if (types.length > 0) {
            // Names come back in declaration order, and index walks the parameter types in step
            // with them.
            String[] paramNames = ServiceMethodParameterHandler.getMethodParamNames(getReqURI(), method);
            int index = 0;
            args = new Object[types.length];
            for (String paramName : paramNames) {
                String typeName = types[index].getName();
                Object value = paramMap.get(paramName);
                // Only the first declared interface is checked. When it is BaseEnum, the raw
                // parameter value is converted by an EnumValueTypeHandler built for that enum
                // type.
                if (types[index].getInterfaces() != null
                        && types[index].getInterfaces().length > 0
                        && types[index].getInterfaces()[0] == BaseEnum.class) {
                    EnumValueTypeHandler handler = new EnumValueTypeHandler(types[index]);
                    Object argEnum = handler.getEnum(value);
                    args[index++] = argEnum;
                    continue;
                }
                // Types outside java.* are deserialized whole from the body JSON. With no body, as
                // in form posts, paramMap is serialized to JSON first. reqBodyData is reassigned
                // here, so later parameters in the same call see that serialized map as the body.
                if (!typeName.startsWith("java.")) {//非java内置类型
                    //自定义解析类
                    if (reqBodyData != null) {
                        args[index] = JSON.parseObject(reqBodyData.toString(), types[index]);
                    } else {
                        //application/x-www-form-urlencoded
                        reqBodyData = JSON.toJSONString(paramMap);
                        args[index] = JSON.parseObject(reqBodyData.toString(), types[index]);
                    }
                    index++;
                    continue;
                }
                /**
                 * 如果get请求传递的参数，则从基础参数中获取,否则直接通过reqBodyData传递参数
                 */
                if (value == null) {
                    // A java.* parameter with no value under its name falls back to the whole
                    // body. If there is no body either, it is bound as null.
                    if (reqBodyData != null) {
                        value = reqBodyData;
                    } else {
                        args[index] = null;
                        index++;
                        continue;
                    }
                }
                Object convertParamValue;
                String paramValue = value.toString();

                // Holds the generic element or value class, or null for a parameter that is not
                // generic.
                Class tClass = getTClass(method, index);
                // The branch is chosen by the type-name suffix. A List<Long> given "[1,2]" becomes
                // a List of 1L and 2L, a Set is built from the parsed array, and anything else is
                // converted as a single value.
                if (typeName.endsWith("Map")) {
                    convertParamValue = parseMap(paramValue, tClass);
                } else if (typeName.endsWith("List")) {
                    convertParamValue = JSON.parseArray(paramValue, tClass);
                } else if (typeName.endsWith("Set")) {
                    convertParamValue = new HashSet<>(JSON.parseArray(paramValue, tClass));
                } else {
                    convertParamValue = BasicTypeValueConvertUtils.convert(typeName, paramValue);
                }
                args[index++] = convertParamValue;
            }
        }
        return args;
    }

    /**
     * 解析map，转换为hashMap
     *
     * @param paramValue
     * @param tClass
     * @return
     */
    private static Object parseMap(String paramValue, Class tClass) {
        // When the value type is not a java.* type, each value is serialized with toString and
        // reparsed into tClass; otherwise the parsed JSON object is returned as is.
        Map<String, Object> map = JSONObject.parseObject(paramValue);
        Map<String, Object> convertMap = new HashMap<String, Object>();
        if (!tClass.getName().startsWith("java.")) { //非java内置类型
            Iterator<String> iter = map.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = map.get(key);
                convertMap.put(key, JSON.parseObject(value.toString(), tClass));
            }
            map = convertMap;
        }
        return map;
    }

    /**
     * 获取泛型的真实类型
     *
     * @param m     请求方法
     * @param index 参数索引
     * @return
     * @throws ApiServiceException
     */
    @SuppressWarnings("rawtypes")
    private static Class getTClass(Method m, int index) throws ApiServiceException {
        try {
            // For "java.util.Map<java.lang.String, com.x.Dto>" the text after the first comma,
            // minus the final ">" and spaces, gives com.x.Dto. For
            // "java.util.List<java.lang.Long>" the text between "<" and the final ">" gives
            // java.lang.Long.
            String qualifiedName = m.getParameters()[index].getParameterizedType().getTypeName();
            Class tClass = null;
            if (qualifiedName.contains("<")) { //带泛型
                String tClassName = null;
                if (qualifiedName.contains("java.util.Map")) {
                    tClassName = qualifiedName.substring(qualifiedName.indexOf(",") + 1, qualifiedName.length() - 1);
                } else if (qualifiedName.contains("java.util.List") || qualifiedName.contains("java.util.Set")) {
                    tClassName = qualifiedName.substring(qualifiedName.indexOf("<") + 1, qualifiedName.length() - 1);
                }
                if (tClassName != null) {
                    tClass = Class.forName(tClassName.replaceAll(" ", ""));
                }
            }
            return tClass;
        } catch (Exception e) {
            // Any failure, including a class name that cannot be loaded, is reported as a
            // generic-conversion error.
            throw new ApiServiceException("参数中的泛型转换异常");
        }
    }

    /**
     * 获取请求的URI(去除contextPath和srv前缀)，并以请求方法结尾，如：sys/user/flist/GET
     *
     * @return
     */
    public static String getReqURI() {
        //重复利用
        if (null == sogServerProperties) {
            sogServerProperties = SpringContextUtils.getBean(SogServerProperties.class);
        }
        // The slashes, the configured contextPath and the srv prefix are removed in turn, and "/"
        // plus the verb is appended. For example, a GET to /app/srv/sys/user/flist with
        // contextPath /app yields sys/user/flist/GET.
        String contextPath = sogServerProperties.getContextPath();
        //去除请求URI首尾的/
        String reqURI = StringUtils.removeCharacterAtBeginAndEnd(getRequest().getRequestURI(), "/");
        // 去除配置的contextPath属性
        if (!reqURI.startsWith("/")) {
            reqURI = "/" + reqURI;
        }
        reqURI = StringUtils.removeCharacterAtBeginAndEnd(reqURI, contextPath);
        //去除/srv前缀
        reqURI = StringUtils.removeCharacterAtBeginAndEnd(reqURI, "/" + StringUtils.removeCharacterAtBeginAndEnd("srv", "/"));
        reqURI = StringUtils.removeCharacterAtBeginAndEnd(reqURI, "/" + StringUtils.removeCharacterAtBeginAndEnd("srv", "/"));
        //去除首尾的/
        reqURI = StringUtils.removeCharacterAtBeginAndEnd(reqURI, "/");
        String srv = "srv/";
        // A leading "srv/" that is still present after the trimming is removed once more.
        if (reqURI.startsWith(srv)) {
            reqURI = reqURI.substring(srv.length());
        }
        // 获取请求的method
        String reqMethod = getRequest().getMethod().toUpperCase();
        return reqURI + "/" + reqMethod;
    }

    /**
     * 判断是否内网服务地址调用：请求头标记为INNER，且请求来自内网地址（本机或私有网段）
     */
    public static boolean isInnerServiceInvocation() {
        HttpServletRequest request = getRequest();
        // The header value must equal ApiMethodType.INNER's string form exactly, or the call is
        // treated as external.
        if (!ApiMethodType.INNER.toString().equals(request.getHeader("SERVICE_INVOCATION_TYPE"))) {
            return false;
        }
        try {
            InetAddress remoteAddress = InetAddress.getByName(request.getRemoteAddr());
            return remoteAddress.isLoopbackAddress() || remoteAddress.isSiteLocalAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * 获取服务方法实现的Key值
     */
    private static String getMethodKey(Method method) {
        // Parameter types are not part of the key, so overloaded methods of one class share a
        // single entry in beanNameCache and apiMethodCache.
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

}
