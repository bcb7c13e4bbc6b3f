/*
 * Drives the running example application over HTTP on its defined port with signature checking
 * turned off, and checks the code, msg and data fields of each JSON answer from the /srv paths.
 * Each test sends requests through the inherited call and exchange helpers and reads the parsed
 * body; some also search the captured console output for the request start and end log lines. A
 * test configuration swaps in a log record service that appends every logged call to the shared
 * static RECORDS list, which the last test clears before its own request and then inspects.
 */
package sog.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;

import sog.base.service.handler.log.ILogRecordService;

/**
 * The /srv/** dispatch, the service aspect, the errors as ResultData and @LogAspect, as a client calls them.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "sog.service.skip-sign=true")
class ServiceDispatchTest extends ExampleTestSupport {

    /**
     * Filled by the replacement log record service with the method name, first argument and result
     * of each logged call. It is static so the bean's anonymous class and the tests share it, and
     * it is only cleared inside the last test, so entries from earlier requests stay until then.
     */
    static final List<Object[]> RECORDS = new ArrayList<>();

    @TestConfiguration
    static class LogRecordConfiguration {
        @Bean
        ILogRecordService logRecordService() {
            return new ILogRecordService() {
                @Override
                public void recordLogMessage(java.util.Date beginTime, Method method, Object[] args, Object result) {
                    // Only args[0] is kept, which the last test compares with the id passed to
                    // getDemo.
                    RECORDS.add(new Object[]{method.getName(), args[0], result});
                }

                @Override
                public String parse(String spEl, Method method, Object[] args) {
                    // Returns the expression unchanged, so no SpEL is evaluated while these tests
                    // run.
                    return spEl;
                }
            };
        }
    }

    /**
     * Headers go in as alternating name and value strings, as in get(path,
     * "SERVICE_INVOCATION_TYPE", "INNER").
     */
    private static JSONObject get(String path, String... headers) {
        return call(HttpMethod.GET, path, null, headers);
    }

    @Test
    void convertsQueryParametersToTheServiceTypes() {
        // Each query string is converted to its parameter's type: ids carries a URL-encoded JSON
        // array, extra a JSON object, decimalValue keeps its scale 1.50, and type=2 comes back as
        // the constant SPECIAL.
        JSONObject data = get("/srv/demo/types?longValue=12&intValue=3&boolValue=true&decimalValue=1.50"
                + "&ids=%5B1,2%5D&extra=%7B%22k%22:%22v%22%7D&type=2").getJSONObject("data");
        assertEquals("{\"longValue\":12,\"intValue\":3,\"boolValue\":true,\"decimalValue\":1.50,"
                + "\"ids\":[1,2],\"extra\":{\"k\":\"v\"},\"type\":\"SPECIAL\"}", data.toJSONString());
        // A value that cannot become a long answers PARAMETER_IS_ILLEGAL in the envelope instead
        // of reaching the service.
        assertEquals("PARAMETER_IS_ILLEGAL", get("/srv/demo/types?longValue=abc").getString("code"));
        // a Set's elements are converted to its element type, as a List's are
        assertEquals("[1,2]", get("/srv/demo/types?idSet=%5B%221%22,%222%22%5D").getJSONObject("data").getString("idSet"));
        // an unknown enum value gives no constant
        assertThat(get("/srv/demo/types?type=9").getJSONObject("data")).doesNotContainKey("type");
    }

    @Test
    void dispatchesEachHttpMethodAndPathVariable(CapturedOutput output) {
        // The userName and traceId headers feed the request start and end log lines that the next
        // assertion finds in the captured output.
        JSONObject saved = call(HttpMethod.POST, "/srv/demo", "{\"name\":\"dispatch\",\"amount\":2.5}",
                "userName", "wang", "traceId", "T-DISPATCH");
        assertEquals("SUCCESS", saved.getString("code"));
        long id = saved.getLongValue("data");
        assertThat(output).contains("<请求开始> 交易号：T-DISPATCH, 用户: wang, 功能：新增")
                .contains("参数: {req={\"amount\":2.5,\"name\":\"dispatch\"}}")
                .contains("<请求结束> 交易号：T-DISPATCH, 用户: wang");

        // No userName header is sent here, so the log line shows the anonymous user text instead.
        JSONObject demo = get("/srv/demo/" + id).getJSONObject("data");
        assertEquals("dispatch", demo.getString("name"));
        assertThat(output).contains("用户: 匿名, 功能：按ID查询");

        assertEquals(Boolean.TRUE, call(HttpMethod.PUT, "/srv/demo",
                "{\"entityId\":" + id + ",\"name\":\"changed\"}").getBoolean("data"));
        assertEquals("changed", get("/srv/demo/" + id).getJSONObject("data").getString("name"));

        assertEquals(Boolean.TRUE, call(HttpMethod.DELETE, "/srv/demo/" + id, null).getBoolean("data"));
        // Once the row is deleted, the lookup answers the business code DEMO_NOT_FOUND rather than
        // empty data.
        assertEquals("DEMO_NOT_FOUND", get("/srv/demo/" + id).getString("code"));

        // Both an unknown path and a known path under an unregistered HTTP method answer
        // SERVICE_METHOD_NOT_EXISTS, because services are registered per path and method.
        JSONObject missing = get("/srv/demo/nothing/here");
        assertEquals("SERVICE_METHOD_NOT_EXISTS", missing.getString("code"));
        assertEquals("SERVICE_METHOD_NOT_EXISTS", call(HttpMethod.PUT, "/srv/demo/types", null).getString("code"));
    }

    @Test
    void innerServicesOnlyForInnerCalls() {
        String inner = "SERVICE_INVOCATION_TYPE";
        // The INNER header is required by the inner service and refused by a public one, so the
        // check applies in both directions.
        assertEquals("SUCCESS", get("/srv/inner/echo?name=a", inner, "INNER").getString("code"));
        assertEquals("ILLEGAL_INVOCATION", get("/srv/inner/echo?name=a").getString("code"));
        assertEquals("ILLEGAL_INVOCATION", get("/srv/demo/types", inner, "INNER").getString("code"));
    }

    @Test
    void invalidParametersAnswerWithoutRunningTheMethod(CapturedOutput output) {
        // Field validation messages read "field: message", while a method parameter's message is
        // prefixed with method.parameter.
        JSONObject blankField = call(HttpMethod.POST, "/srv/demo", "{\"name\":\" \"}");
        assertEquals("PARAMETER_IS_ILLEGAL", blankField.getString("code"));
        assertEquals("name: must not be blank", blankField.getString("msg"));
        JSONObject blankParameter = get("/srv/demo/inner-echo?name=");
        assertEquals("PARAMETER_IS_ILLEGAL", blankParameter.getString("code"));
        assertEquals("getInnerEcho.name: must not be blank", blankParameter.getString("msg"));
        // No end log line and no call to the inner echo path appear, so validation stops the
        // request before the service method or its Feign call runs.
        assertThat(output).doesNotContain("<请求结束>").doesNotContain("/srv/inner/echo");
    }

    @Test
    void errorsAnswerAsResultData() {
        JSONObject business = get("/srv/demo/1");
        assertEquals("DEMO_NOT_FOUND", business.getString("code"));
        assertEquals("示例数据不存在", business.getString("msg"));

        // Deleting a missing demo still answers SUCCESS, with the error carried inside data as
        // serviceCode, serviceMsg and serviceTitle.
        JSONObject custom = call(HttpMethod.DELETE, "/srv/demo/1", null);
        assertEquals("SUCCESS", custom.getString("code"));
        assertEquals("{\"serviceCode\":\"DEMO_NOT_FOUND\",\"serviceMsg\":\"示例数据不存在\",\"serviceTitle\":\"示例\"}",
                custom.getJSONObject("data").toJSONString());

        JSONObject illegal = call(HttpMethod.PUT, "/srv/demo", "{\"name\":\"x\"}");
        assertEquals("PARAMETER_IS_ILLEGAL", illegal.getString("code"));
        assertEquals("entityId不能为空", illegal.getString("msg"));

        // An unparseable body answers with the HTTP status text as its code.
        JSONObject notJson = call(HttpMethod.POST, "/srv/demo", "not json");
        assertEquals("400 BAD_REQUEST", notJson.getString("code"));
        assertEquals("JSON parse error", notJson.getString("msg"));
    }

    @Test
    void innerCallsGoThroughFeignWithTheCallersContext(CapturedOutput output) {
        assertEquals("bob,user=bob,traceId=TF-1",
                get("/srv/demo/inner-echo?name=bob", "userName", "bob", "traceId", "TF-1").getString("data"));
        String echo = get("/srv/demo/inner-echo?name=amy", "userName", "amy").getString("data");
        // Without a traceId header a numeric one is generated, and the same value appears in the
        // log lines of both the outer service and the inner one reached through Feign, so the
        // caller's context travels with the call.
        String traceId = echo.substring(echo.indexOf("traceId=") + "traceId=".length());
        assertThat(traceId).matches("\\d+");
        assertThat(output).contains("<请求开始> 交易号：" + traceId + ", 用户: amy, 功能：经Feign调用内部服务")
                .contains("<请求开始> 交易号：" + traceId + ", 用户: amy, 功能：内部回显");
    }

    @Test
    void statusAnswersTheApplicationName() {
        // The root and status endpoints answer a bare JSON string.
        assertEquals("\"sog-example\"", exchange(HttpMethod.GET, "/", null).getBody());
        assertEquals("\"sog-example-UP\"", exchange(HttpMethod.GET, "/status", null).getBody());
    }

    @Test
    void logAspectHandsTheCallToTheLogRecordService() {
        long id = call(HttpMethod.POST, "/srv/demo", "{\"name\":\"logged\"}").getLongValue("data");
        // Clearing after the POST means only the GET's record is counted.
        RECORDS.clear();
        get("/srv/demo/" + id);
        assertEquals(1, RECORDS.size());
        assertEquals("getDemo", RECORDS.get(0)[0]);
        assertEquals(id, RECORDS.get(0)[1]);
        assertThat(RECORDS.get(0)[2].toString()).contains("name=logged");
    }
}
