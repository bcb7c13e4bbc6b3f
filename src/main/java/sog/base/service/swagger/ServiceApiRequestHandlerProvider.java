/*
 * Builds Swagger request handlers for service methods that have no Spring MVC controller. It first
 * triggers service registration, then creates a WebMvcRequestHandler for each key in
 * ServiceMethodCache, with a mapping under /srv/, the HTTP method from the interface's @ApiMethod
 * and JSON output. Parameters that isBodyType marks as bodies get a synthesized @RequestBody, and
 * ServiceApiParameterTypeReader then names and classifies each parameter.
 */
package sog.base.service.swagger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

import sog.base.api.annotation.ApiMethod;
import sog.base.service.handler.ServiceMethodCache;
import sog.base.service.handler.ServiceMethodHandler;
import sog.base.service.handler.ServiceRegisterListener;

import springfox.documentation.RequestHandler;
import springfox.documentation.service.ResolvedMethodParameter;
import springfox.documentation.spi.service.RequestHandlerProvider;
import springfox.documentation.spring.web.WebMvcRequestHandler;
import springfox.documentation.spring.web.readers.operation.HandlerMethodResolver;

/**
 * 为每个已注册的服务路径（/srv/ + 路径）提供Swagger文档的请求处理器，注解从服务接口方法读取
 */
public class ServiceApiRequestHandlerProvider implements RequestHandlerProvider {

    private static final RequestBody REQUEST_BODY = AnnotationUtils.synthesizeAnnotation(RequestBody.class);

    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private HandlerMethodResolver methodResolver;

    @Override
    public List<RequestHandler> requestHandlers() {
        // springfox在ContextRefreshedEvent之前启动，此时服务尚未注册，先由注册监听器完成注册（只注册一次）
        for (ServiceRegisterListener listener : applicationContext.getBeansOfType(ServiceRegisterListener.class).values()) {
            listener.onApplicationEvent(new ContextRefreshedEvent(applicationContext));
        }
        List<RequestHandler> requestHandlers = new ArrayList<>();
        for (String path : ServiceMethodCache.allServiceMethodCache.keySet()) {
            // Every key in allServiceMethodCache must also be in serviceInterfaceMethodCache, and
            // its method must carry @ApiMethod, or this loop throws NullPointerException.
            Method interfaceMethod = ServiceMethodCache.serviceInterfaceMethodCache.get(path);
            Class<?> serviceInterface = interfaceMethod.getDeclaringClass();
            RequestMethod requestMethod = interfaceMethod.getAnnotation(ApiMethod.class).method();
            // The mapping path is /srv/ plus the registration key after removeReqMethodAtEnd, and
            // its method is the one declared in @ApiMethod.
            RequestMappingInfo requestMapping = RequestMappingInfo
                    .paths("/srv/" + ServiceMethodHandler.removeReqMethodAtEnd(path))
                    .methods(requestMethod)
                    .produces(MediaType.APPLICATION_JSON_VALUE)
                    .build();
            // 以服务接口为宿主类型：实现类继承的ServiceImpl方法含有无法解析的泛型类型
            HandlerMethod handlerMethod = new HandlerMethod(serviceInterface, interfaceMethod) {
                // Springfox groups and describes operations by bean type, so the interface is
                // reported instead of the implementation class.
                @Override
                public Class<?> getBeanType() {
                    return serviceInterface;
                }
            };
            requestHandlers.add(new WebMvcRequestHandler(methodResolver, requestMapping, handlerMethod) {
                // 请求体参数按整体说明，不展开为各个属性；GET请求的参数对象不是请求体，由springfox展开为各个属性
                @Override
                public List<ResolvedMethodParameter> getParameters() {
                    // A new list is returned, with the marked copies replacing their originals, so
                    // the parameters of the parent class are left as they were.
                    List<ResolvedMethodParameter> parameters = new ArrayList<>();
                    for (ResolvedMethodParameter parameter : super.getParameters()) {
                        boolean isBody = ServiceApiParameterTypeReader.isBodyType(parameter.getParameterType().getErasedType(),
                                HttpMethod.resolve(requestMethod.name()));
                        parameters.add(isBody ? parameter.annotate(REQUEST_BODY) : parameter);
                    }
                    return parameters;
                }
            });
        }
        return requestHandlers;
    }
}
