package sog.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "sog.service.skip-sign=true")
class ExampleStartTest extends ExampleTestSupport {

    @Test
    void startsAndAnswersRegisteredServices() {
        assertEquals("\"sog-example-UP\"", exchange(HttpMethod.GET, "/status", null).getBody());
        JSONObject resultData = call(HttpMethod.GET, "/srv/demo/types?longValue=7", null);
        assertEquals("SUCCESS", resultData.getString("code"));
        assertEquals(7, resultData.getJSONObject("data").getIntValue("longValue"));
    }
}
