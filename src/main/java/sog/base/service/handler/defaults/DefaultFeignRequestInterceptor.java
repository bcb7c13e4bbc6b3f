package sog.base.service.handler.defaults;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import sog.base.api.enums.ApiMethodType;

@Slf4j
public class DefaultFeignRequestInterceptor implements RequestInterceptor {

    /**
     * Marks the outgoing call as internal, forwards the trace ids held in MDC, then copies the
     * incoming request's headers.
     */
    @Override
    public void apply(RequestTemplate template) {
        // 标记为内部调用
        template.header("SERVICE_INVOCATION_TYPE", ApiMethodType.INNER.toString());
        // 传递交易流水号
        if (MDC.get("SERIAL_NO") != null) {
            template.header("SERIAL_NO", MDC.get("SERIAL_NO"));
        }
        if (MDC.get("traceId") != null) {
            template.header("traceId", MDC.get("traceId"));
        }
        // 获取Header参数
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Without a bound request there are no headers to copy. The call goes out with only the
        // marker and the MDC values.
        if (requestAttributes == null) {
            log.error(">>>>>>无法获取到RequestContextHolder.getRequestAttributes()，请检查相应配置");
        } else {
            HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                // The incoming invocation type is skipped so only INNER is sent. Host is skipped
                // so the target host is not taken from the caller. The body headers (Content-*,
                // Transfer-Encoding) describe the incoming body, not this call's, and a header
                // this call already carries (the trace ids above, say) is not sent twice.
                if ("SERVICE_INVOCATION_TYPE".equalsIgnoreCase(name) || "Host".equalsIgnoreCase(name)
                        || name.toLowerCase().startsWith("content-") || "Transfer-Encoding".equalsIgnoreCase(name)
                        || template.headers().containsKey(name)) {
                    continue;
                }
                template.header(name, request.getHeader(name));
            }
        }
    }
}
