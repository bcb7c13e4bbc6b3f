/*
 * Handler interceptor for the error path that writes a ResultData JSON body itself and stops the
 * request there. The status comes from the servlet error attributes, and the message from the
 * error message attribute, falling back to the status reason phrase.
 */
package sog.base.service.interceptor;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.HandlerInterceptor;

import sog.base.commons.ResultData;
import sog.base.commons.util.StringUtils;

/**
 * 错误路径拦截：以ResultData（code为HTTP状态，msg为错误信息）响应，代替Spring Boot默认的错误内容
 */
public class ErrorInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        Object statusCode = request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
        // With no status attribute the response is 500; otherwise the attribute must be an Integer
        // that HttpStatus knows.
        HttpStatus status = statusCode == null ? HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.valueOf((Integer) statusCode);
        Object message = request.getAttribute(RequestDispatcher.ERROR_MESSAGE);
        // With an empty message, status 404 uses its reason phrase "Not Found".
        String msg = StringUtils.isBlank(message) ? status.getReasonPhrase() : message.toString();
        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding("UTF-8");
        // HttpStatus.toString is value plus constant name, so the code field reads e.g. "404
        // NOT_FOUND".
        response.getWriter().write(JSON.toJSONString(ResultData.build(status.toString(), msg)));
        // Returning false means the default error handler never runs and the body written here is
        // final.
        return false;
    }
}
