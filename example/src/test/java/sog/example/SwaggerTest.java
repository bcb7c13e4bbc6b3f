/*
 * Fetches the generated Swagger JSON from /v2/api-docs and checks it against the service methods
 * registered in ServiceMethodCache, then against fixed summaries and parameter lists. The contact
 * name and email are set as test properties, and the second test reads them back from the
 * attachment API group, which it selects by its URL-encoded name.
 */
package sog.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;

import sog.base.service.handler.ServiceMethodCache;
import sog.base.service.handler.ServiceMethodHandler;

/**
 * The Swagger documentation of the services and of the attachment API.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"sog.swagger.contact.name=sog", "sog.swagger.contact.email=sog@example.org"})
class SwaggerTest extends ExampleTestSupport {

    /** "name in type" of each parameter of an operation. */
    private static List<String> parameters(JSONObject operation) {
        List<String> parameters = new ArrayList<>();
        JSONArray array = operation.getJSONArray("parameters");
        // The null check covers operations with no parameters and yields an empty list.
        for (int i = 0; array != null && i < array.size(); i++) {
            parameters.add(array.getJSONObject(i).getString("name") + " in " + array.getJSONObject(i).getString("in"));
        }
        return parameters;
    }

    @Test
    void documentsEveryRegisteredServicePath() {
        JSONObject paths = call(HttpMethod.GET, "/v2/api-docs", null).getJSONObject("paths");
        for (String key : ServiceMethodCache.allServiceMethodCache.keySet()) {
            // Each cache key ends with its HTTP method after the last slash, so a key ending in
            // /GET gives the operation key get.
            String method = key.substring(key.lastIndexOf('/') + 1).toLowerCase();
            // as(key) names the failing registration in the assertion message, and
            // removeReqMethodAtEnd strips the method suffix to form the documented path.
            assertThat(paths.getJSONObject("/srv/" + ServiceMethodHandler.removeReqMethodAtEnd(key))).as(key).containsKey(method);
        }
        JSONObject getDemo = paths.getJSONObject("/srv/demo/{id}").getJSONObject("get");
        assertEquals("按ID查询", getDemo.getString("summary"));
        assertThat(parameters(getDemo)).containsExactly("id in path");
        assertThat(parameters(paths.getJSONObject("/srv/demo/{id}").getJSONObject("delete"))).containsExactly("id in path");
        assertThat(parameters(paths.getJSONObject("/srv/demo").getJSONObject("post"))).containsExactly("req in body");
        // a GET carries no body: its Req is documented by its properties as query parameters
        assertThat(parameters(paths.getJSONObject("/srv/demo/page").getJSONObject("get"))).containsExactlyInAnyOrder(
                "name in query", "pageNum in query", "pageSize in query");
        assertThat(parameters(paths.getJSONObject("/srv/demo/types").getJSONObject("get"))).containsExactlyInAnyOrder(
                "longValue in query", "intValue in query", "boolValue in query", "decimalValue in query",
                "ids in query", "idSet in query", "extra in query", "type in query");
        assertEquals("经Feign调用内部服务", paths.getJSONObject("/srv/demo/inner-echo").getJSONObject("get").getString("summary"));
    }

    @Test
    void documentsTheAttachmentApiWithTheContact() throws Exception {
        // The group name is non-ASCII, so it must be URL-encoded to be a valid query value.
        JSONObject docs = call(HttpMethod.GET, "/v2/api-docs?group=" + URLEncoder.encode("附件相关API", "UTF-8"), null);
        assertEquals("sog", docs.getJSONObject("info").getJSONObject("contact").getString("name"));
        assertEquals("sog@example.org", docs.getJSONObject("info").getJSONObject("contact").getString("email"));
        JSONObject paths = docs.getJSONObject("paths");
        assertEquals("附件上传", paths.getJSONObject("/srv/attachment/upload/{service}/{tableId}").getJSONObject("post").getString("summary"));
        assertEquals("附件下载", paths.getJSONObject("/srv/attachment/download/{service}/{attachmentId}").getJSONObject("get").getString("summary"));
        assertEquals("附件删除", paths.getJSONObject("/srv/attachment/{service}/{attachmentId}").getJSONObject("delete").getString("summary"));
    }
}
