/*
 * Checks that the Feign request interceptor copies incoming headers onto an outgoing call but
 * leaves the body headers to the call itself. Also checks that the fallback interceptor still
 * proceeds when the cause it is given is a checked exception.
 */
package sog.base.service.handler.defaults;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.netflix.hystrix.exception.HystrixTimeoutException;

import feign.RequestTemplate;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class FeignInterceptorsTest {

    @Test
    void outgoingCallsKeepTheirOwnBodyHeaders() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Content-Length", "99");
        request.addHeader("Content-Type", "text/plain");
        request.addHeader("userName", "bob");
        // The interceptor reads the current request through RequestContextHolder. It is bound here
        // and reset in finally so it cannot leak into later tests on this thread.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            RequestTemplate template = new RequestTemplate();
            template.body("hello");
            new DefaultFeignRequestInterceptor().apply(template);
            // 5 is the length of "hello", not the incoming 99. The incoming text/plain type is not
            // copied, while userName is.
            assertThat(template.headers().get("Content-Length")).containsExactly("5");
            assertThat(template.headers()).doesNotContainKey("Content-Type");
            assertThat(template.headers().get("userName")).containsExactly("bob");
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void fallbackIsCreatedForACheckedCause() throws Throwable {
        ProceedingJoinPoint point = Mockito.mock(ProceedingJoinPoint.class);
        // The only argument is the HystrixTimeoutException cause; proceed is stubbed, so getting
        // "fallback" back shows the interceptor called it.
        Mockito.when(point.getArgs()).thenReturn(new Object[]{new HystrixTimeoutException()});
        Mockito.when(point.proceed()).thenReturn("fallback");
        assertEquals("fallback", new DefaultFeignFallbackMethodInterceptor().excute(point));
    }
}
