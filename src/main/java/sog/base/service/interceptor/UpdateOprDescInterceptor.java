/*
 * Puts the handling controller's class and method name into the MDC under update_opr_desc for the
 * length of a request, and removes it in afterCompletion.
 */
package sog.base.service.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 将处理请求的类名.方法名放入MDC，供SQL拦截器写入update_opr_desc，请求完成后移除
 */
public class UpdateOprDescInterceptor implements HandlerInterceptor {

    private static final String UPDATE_OPR_DESC = "update_opr_desc";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Handlers that are not HandlerMethod, such as static resources, leave the key unset.
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            // A request handled by OrderController.save in com.acme gives
            // com.acme.OrderController.save.
            MDC.put(UPDATE_OPR_DESC, handlerMethod.getBeanType().getName() + "." + handlerMethod.getMethod().getName());
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Removed after every request because pooled threads keep MDC values.
        MDC.remove(UPDATE_OPR_DESC);
    }
}
