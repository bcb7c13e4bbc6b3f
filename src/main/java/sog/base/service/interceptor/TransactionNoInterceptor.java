/*
 * Puts a per-request traceId into the MDC so log lines carry it. preHandle reuses the incoming
 * traceId header or asks the Spring Snowflake bean for a new id, and afterCompletion removes the
 * key once the request is done.
 */
package sog.base.service.interceptor;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 交易流水号：取请求头traceId，没有时生成新的雪花ID，放入MDC，请求完成后移除
 */
public class TransactionNoInterceptor implements HandlerInterceptor {

    private static final String TRACE_ID = "traceId";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String traceId = request.getHeader(TRACE_ID);
        if (StrUtil.isBlank(traceId)) {
            // The Snowflake bean is fetched from the Spring context on each request that arrives
            // without a traceId header.
            traceId = SpringUtil.getBean(Snowflake.class).nextIdStr();
        }
        MDC.put(TRACE_ID, traceId);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Request threads are pooled, so the key is removed here to keep it from leaking into the
        // next request.
        MDC.remove(TRACE_ID);
    }
}
