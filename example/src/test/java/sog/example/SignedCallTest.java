/*
 * Runs the application with signature checking on and access logging at debug, and calls endpoints
 * with and without a Sign header to see which requests pass. Native forwarded-header handling is
 * on, so an X-Forwarded-For header changes the client address the server sees, and the inner-call
 * checks depend on that address. The last test needs no server: it binds a mock request to the
 * current thread and resets it in finally.
 */
package sog.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import sog.base.service.utils.LoginUserUtils;

/**
 * Signature checking with the default sog.service.skip-sign=false, and @LogAspect's debug log.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"logging.level.sog.access.log=debug", "server.forward-headers-strategy=native"})
class SignedCallTest extends ExampleTestSupport {

    // Returns only the envelope code.
    private static String code(HttpMethod method, String path, String body, String... headers) {
        return call(method, path, body, headers).getString("code");
    }

    @Test
    void callsNeedTheSha1SignOfParametersAndBody() {
        String query = "/srv/demo/types?longValue=5&intValue=6";
        assertEquals("SIGNATURE_FAILED", code(HttpMethod.GET, query, null));
        // Signing the parameters in URL order fails while signing them sorted by name succeeds, so
        // the signed text is the name-sorted key=value pairs joined by &.
        assertEquals("SIGNATURE_FAILED", code(HttpMethod.GET, query, null, "Sign", sign("longValue=5&intValue=6")));
        assertEquals("SUCCESS", code(HttpMethod.GET, query, null, "Sign", sign("intValue=6&longValue=5")));
        // The same sign under SignType RSA2 fails, so that header selects how the sign is checked.
        assertEquals("SIGNATURE_FAILED", code(HttpMethod.GET, query, null,
                "Sign", sign("intValue=6&longValue=5"), "SignType", "RSA2"));

        String body = "{\"name\":\"signed\"}";
        // For a POST the raw body is the signed text.
        assertEquals("SIGNATURE_FAILED", code(HttpMethod.POST, "/srv/demo", body, "Sign", sign("{}")));
        assertEquals("SUCCESS", code(HttpMethod.POST, "/srv/demo", body, "Sign", sign(body)));
        // inner calls skip the signature
        assertEquals("SUCCESS", code(HttpMethod.GET, "/srv/inner/echo?name=a", null, "SERVICE_INVOCATION_TYPE", "INNER"));
        // the same header from a client outside the inner network (here through a proxy) skips nothing
        String outside = "X-Forwarded-For";
        // From an outside address the INNER header neither skips the signature nor grants access
        // to an inner service.
        assertEquals("SIGNATURE_FAILED", code(HttpMethod.GET, query, null, "SERVICE_INVOCATION_TYPE", "INNER", outside, "203.0.113.9"));
        assertEquals("ILLEGAL_INVOCATION", code(HttpMethod.GET, "/srv/inner/echo?name=a", null,
                "SERVICE_INVOCATION_TYPE", "INNER", "Sign", sign("name=a"), outside, "203.0.113.9"));
    }

    @Test
    void logAspectLogsTheCallAtDebug(CapturedOutput output) {
        String body = "{\"name\":\"debugged\"}";
        long id = call(HttpMethod.POST, "/srv/demo", body, "Sign", sign(body)).getLongValue("data");
        // The GET has only a path variable and no query parameters, so the empty string is signed.
        call(HttpMethod.GET, "/srv/demo/" + id, null, "Sign", sign(""));
        // The debug log prints the full method signature, the arguments, the JSON result and the
        // elapsed seconds.
        assertThat(output).contains("开始处理请求[public sog.example.data.dto.resp.DemoResp sog.example.service.impl.DemoServiceImpl.getDemo(java.lang.Long)]")
                .contains("参数: [" + id + "]")
                .containsPattern("结束处理请求\\[.*getDemo.*\\] \\n\\t结果：\\{\"entityId\":" + id + ",\"name\":\"debugged\".*\\n\\t耗时: [0-9.]+s");
    }

    @Test
    void loginUserUtilsGivesTheSignedInUser() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("userId", "u-42");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            assertEquals("u-42", LoginUserUtils.getUserId());
        } finally {
            // Resetting keeps the mock request from staying bound to this thread for later tests.
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
