/*
 * Springfox plugin that names and classifies each parameter of a service method for Swagger. From
 * the operation's path and HTTP method it builds the key used by ServiceMethodCache, takes the
 * parameter name from ServiceMethodParameterHandler, then marks it as path, body or query.
 * ServiceApiRequestHandlerProvider uses isBodyType so that both sides agree on which parameters
 * are bodies.
 */
package sog.base.service.swagger;

import java.lang.reflect.Method;

import org.springframework.http.HttpMethod;

import sog.base.commons.util.StringUtils;
import sog.base.service.handler.ServiceMethodCache;
import sog.base.service.handler.ServiceMethodParameterHandler;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.ParameterBuilderPlugin;
import springfox.documentation.spi.service.contexts.OperationContext;
import springfox.documentation.spi.service.contexts.ParameterContext;

/**
 * 服务方法参数不带Spring MVC注解：按ServiceMethodParameterHandler取得参数名，
 * 路径变量为path，非GET请求的非java内置类型为body，其他为query（GET请求的参数对象由springfox按属性展开为query参数）
 */
public class ServiceApiParameterTypeReader implements ParameterBuilderPlugin {

    @Override
    public void apply(ParameterContext context) {
        OperationContext operationContext = context.getOperationContext();
        String pattern = operationContext.requestMappingPattern();
        // 与注册时的Key一致：去掉/srv/前缀，以请求方式结尾，如 user/{id}/GET
        String reqURI = StringUtils.removeCharacterAtBeginAndEnd(pattern, "/srv/") + "/" + operationContext.httpMethod().name();
        Method method = ServiceMethodCache.allServiceMethodCache.get(reqURI);
        // Operations that are not registered service methods keep springfox's own parameter
        // settings.
        if (method == null) {
            return;
        }
        // The name is picked by the parameter's index in the method signature, so the names array
        // must match the parameter order.
        String name = ServiceMethodParameterHandler.getMethodParamNames(reqURI, method)[context.resolvedMethodParameter().getParameterIndex()];
        Class<?> type = context.resolvedMethodParameter().getParameterType().getErasedType();
        String parameterType = "query";
        // A path placeholder wins over the body rule: name id in /srv/user/{id} is a path
        // parameter whatever its type.
        if (pattern.contains("{" + name + "}")) {
            parameterType = "path";
        } else if (isBodyType(type, operationContext.httpMethod())) {
            parameterType = "body";
        }
        context.parameterBuilder().name(name).parameterType(parameterType);
    }

    /**
     * 与ServiceMethodHandler取参数值一致：BaseEnum和java内置类型从请求参数取值，其他类型从请求体解析；
     * GET请求没有请求体，其他类型由请求参数组装
     */
    static boolean isBodyType(Class<?> type, HttpMethod httpMethod) {
        // On POST, Long or String is not a body (java. prefix), an enum or primitive is not
        // either, and an OrderReq is; on GET nothing is a body.
        return httpMethod != HttpMethod.GET && !type.isPrimitive() && !type.isEnum() && !type.getName().startsWith("java.");
    }

    @Override
    public boolean supports(DocumentationType delimiter) {
        // Applies to every documentation type.
        return true;
    }
}
