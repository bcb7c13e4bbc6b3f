/*
 * Starts the example once on the fixed port with sign checking skipped, then checks the startup
 * log of the convention checks, the /status answer and a query parameter converted to its declared
 * type over HTTP.
 */
package sog.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;

@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "sog.service.skip-sign=true")
class ExampleStartTest extends ExampleTestSupport {

    @Test
    void startsAndAnswersRegisteredServices(CapturedOutput output) {
        // in LOCAL the example's services pass the code conventions
        assertThat(output).contains("服务sog.example.service.impl.DemoServiceImpl,方法getDemo校验完成")
                .contains("服务sog.example.api.inner.service.impl.DemoInnerServiceImpl,方法getEcho校验完成");
        // The status body is a JSON string, hence the quotes around the service name and state.
        assertEquals("\"sog-example-UP\"", exchange(HttpMethod.GET, "/status", null).getBody());
        // longValue=7 arrives converted to a Long and comes back inside a SUCCESS ResultData as 7.
        JSONObject resultData = call(HttpMethod.GET, "/srv/demo/types?longValue=7", null);
        assertEquals("SUCCESS", resultData.getString("code"));
        assertEquals(7, resultData.getJSONObject("data").getIntValue("longValue"));
        // JSON from outside does not choose the classes that get built
        assertFalse(ParserConfig.getGlobalInstance().isAutoTypeSupport());
    }
}
