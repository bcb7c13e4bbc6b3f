/*
 * Exercises the layer around the services over HTTP: fastjson output formats, HTML escaping of
 * request parameters, the traceId and operation-description MDC values, the JSON error body for
 * unmapped paths, CORS preflight, and attachment upload, download and delete. Most tests use the
 * inherited call and exchange helpers. The attachment test sends multipart requests through its
 * own RestTemplate and reads the attachment table through the injected JdbcTemplate to find the
 * stored file. The MDC check also calls the two interceptors directly on mock objects, preHandle
 * and then afterCompletion, on the test thread.
 */
package sog.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.method.HandlerMethod;

import sog.base.service.interceptor.TransactionNoInterceptor;
import sog.base.service.interceptor.UpdateOprDescInterceptor;

/**
 * fastjson output, the XSS filter, the MDC interceptors, the error path, CORS and the attachment API.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "sog.service.skip-sign=true")
class WebLayerTest extends ExampleTestSupport {

    /**
     * Used only to read the stored path of an uploaded attachment.
     */
    @Resource
    private JdbcTemplate jdbcTemplate;

    @Test
    void fastjsonWritesDatesNullStringsAndNullLists() {
        // A nanoTime suffix makes the name unique, so the page query matches only this row despite
        // rows left by other tests.
        String name = "fmt-" + System.nanoTime();
        long id = call(HttpMethod.POST, "/srv/demo", "{\"name\":\"" + name + "\"}").getLongValue("data");
        // The update gives updateDate a value for the date pattern below.
        call(HttpMethod.PUT, "/srv/demo", "{\"entityId\":" + id + ",\"name\":\"" + name + "\"}");
        String body = exchange(HttpMethod.GET, "/srv/demo/page?name=" + name, null).getBody();
        // Dates are written as yyyy-MM-dd HH:mm:ss, a null String as "" and a null list as [].
        assertThat(body).containsPattern("\"createTime\":\"\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\"")
                .containsPattern("\"updateDate\":\"\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\"")
                .contains("\"remark\":\"\"").contains("\"attachmentIds\":[]");
    }

    @Test
    void requestParametersReachTheServiceHtmlEscaped() {
        // The decoded <script>a&b</script> reaches the echo HTML-escaped; the comma after it
        // separates the echoed name from the context fields.
        JSONObject echo = call(HttpMethod.GET, "/srv/inner/echo?name=%3Cscript%3Ea%26b%3C/script%3E", null,
                "SERVICE_INVOCATION_TYPE", "INNER");
        assertThat(echo.getString("data")).startsWith("&lt;script&gt;a&amp;b&lt;/script&gt;,");
        // JSON text parameters keep their quotes
        assertEquals("v", call(HttpMethod.GET, "/srv/demo/types?extra=%7B%22k%22:%22v%22%7D", null)
                .getJSONObject("data").getJSONObject("extra").getString("k"));
    }

    @Test
    void traceIdIsTheTransactionNumberAndLeavesMdcAfterTheRequest(CapturedOutput output) throws Exception {
        String traceId = call(HttpMethod.GET, "/srv/inner/echo?name=t", null, "SERVICE_INVOCATION_TYPE", "INNER",
                "traceId", "T-WEB").getString("data");
        assertThat(traceId).endsWith("traceId=T-WEB");
        // Without a traceId header, each request gets a fresh value, so two calls differ.
        String first = call(HttpMethod.GET, "/srv/inner/echo?name=t", null, "SERVICE_INVOCATION_TYPE", "INNER").getString("data");
        String second = call(HttpMethod.GET, "/srv/inner/echo?name=t", null, "SERVICE_INVOCATION_TYPE", "INNER").getString("data");
        assertThat(first).doesNotEndWith("traceId=null").isNotEqualTo(second);
        assertThat(output).contains("<请求开始> 交易号：T-WEB");

        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Any method serves as the handler; the description interceptor records its declaring
        // class name and method name.
        HandlerMethod handler = new HandlerMethod(this, getClass().getDeclaredMethod("fastjsonWritesDatesNullStringsAndNullLists"));
        new TransactionNoInterceptor().preHandle(request, response, handler);
        new UpdateOprDescInterceptor().preHandle(request, response, handler);
        assertThat(MDC.get("traceId")).matches("\\d+");
        assertEquals(getClass().getName() + ".fastjsonWritesDatesNullStringsAndNullLists", MDC.get("update_opr_desc"));
        // afterCompletion removes both values; MDC is thread-local, so without it a value would
        // stay on a pooled thread and appear in a later request's logs.
        new TransactionNoInterceptor().afterCompletion(request, response, handler, null);
        new UpdateOprDescInterceptor().afterCompletion(request, response, handler, null);
        assertNull(MDC.get("traceId"));
        assertNull(MDC.get("update_opr_desc"));
    }

    @Test
    void unmappedPathsAnswerResultDataWithTheHttpStatus() {
        ResponseEntity<String> response = exchange(HttpMethod.GET, "/no/such/path", null);
        assertEquals(HttpStatus.NOT_FOUND, response.getStatusCode());
        // An unmapped path keeps its 404 status, and its body is the usual envelope with "status
        // reason" as the code.
        assertEquals("{\"code\":\"404 NOT_FOUND\",\"msg\":\"Not Found\"}", response.getBody());
    }

    @Test
    void corsPreflightFromAnotherOrigin() {
        // A preflight carries Origin and Access-Control-Request-Method, and the answer lists the
        // allowed methods.
        ResponseEntity<String> allowed = exchange(HttpMethod.OPTIONS, "/srv/demo", null,
                HttpHeaders.ORIGIN, "http://other.example", HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD, "DELETE");
        assertEquals(HttpStatus.OK, allowed.getStatusCode());
        // any origin, but without credentials
        assertEquals("*", allowed.getHeaders().getAccessControlAllowOrigin());
        assertFalse(allowed.getHeaders().getAccessControlAllowCredentials());
        assertThat(allowed.getHeaders().getAccessControlAllowMethods()).contains(HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.PATCH);
        // CONNECT is not among the allowed methods, so the preflight is refused with 403.
        assertEquals(HttpStatus.FORBIDDEN, exchange(HttpMethod.OPTIONS, "/srv/demo", null,
                HttpHeaders.ORIGIN, "http://other.example", HttpHeaders.ACCESS_CONTROL_REQUEST_METHOD, "CONNECT").getStatusCode());
    }

    @Test
    void attachmentsUploadDownloadAndDelete() {
        byte[] text = "hello attachment\n".getBytes(StandardCharsets.UTF_8);
        // The i*31 pattern, truncated to a byte, makes the content non-uniform, so a byte-for-byte
        // comparison on download catches misplaced or dropped bytes.
        byte[] binary = new byte[20000];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) (i * 31);
        }
        LinkedMultiValueMap<String, Object> files = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename by default, and a multipart part needs one to be sent
        // as a file.
        files.add("files", new ByteArrayResource(text) {
            @Override
            public String getFilename() {
                return "a.txt";
            }
        });
        files.add("files", new ByteArrayResource(binary) {
            @Override
            public String getFilename() {
                return "b.bin";
            }
        });
        String base = "http://127.0.0.1:" + PORT + "/attachment/";
        RestTemplate rest = new RestTemplate();
        // The answer is a JSON array with one id per file in upload order, so ids.get(1) is b.bin;
        // 77 is the table id.
        List<Long> ids = JSONArray.parseArray(rest.postForObject(base + "upload/demoAttachment/77", files, String.class), Long.class);
        assertEquals(2, ids.size());
        String storePath = jdbcTemplate.queryForObject("SELECT store_path FROM example_attachment WHERE entity_id = ? AND table_id = '77'",
                String.class, ids.get(1));
        // the stored file is named by the attachment id, so files saved at the same moment don't overwrite each other
        assertThat(storePath).contains(File.separator + LocalDate.now() + File.separator).endsWith(File.separator + ids.get(1) + ".bin");

        ResponseEntity<byte[]> download = rest.getForEntity(base + "download/demoAttachment/" + ids.get(1), byte[].class);
        assertArrayEquals(binary, download.getBody());
        // The original file name comes back in Content-Disposition.
        assertEquals("attachment;fileName=b.bin", download.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
        assertArrayEquals(text, rest.getForObject(base + "download/demoAttachment/" + ids.get(0), byte[].class));

        rest.delete(base + "demoAttachment/" + ids.get(1));
        // Deleting removes the file on disk as well as the row.
        assertFalse(new File(storePath).exists());
        String gone = exchange(HttpMethod.GET, "/attachment/download/demoAttachment/" + ids.get(1), null).getBody();
        assertEquals("附件不存在", JSON.parseObject(gone).getString("msg"));
        // A download under an unknown service name answers a different message from a deleted
        // attachment, so the two cases can be told apart.
        String unknown = exchange(HttpMethod.GET, "/attachment/download/noSuchService/" + ids.get(0), null).getBody();
        assertEquals("service不存在", JSON.parseObject(unknown).getString("msg"));
    }
}
