/*
 * Builds the exact string that gets signed for a request. Parameters are copied into a TreeMap so
 * they come out in name order, joined as name=value with &, and the body, if not blank, is
 * appended directly after them.
 */
package sog.base.service.data;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import sog.base.commons.util.StringUtils;

/**
 * 签名数据：请求参数按名称排序后以 name=value 用 & 连接，其后为请求体内容
 */
public class SignData {

    private final String signContent;

    public SignData(HttpServletRequest request) {
        this(request, null);
    }

    public SignData(HttpServletRequest request, String body) {
        // TreeMap orders names by case-sensitive String order, so the result does not depend on
        // the order the request lists them in.
        Map<String, String> sortedParams = new TreeMap<>();
        for (String name : request.getParameterMap().keySet()) {
            // getParameter returns only the first value of a multi-valued parameter.
            sortedParams.put(name, request.getParameter(name));
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            if (content.length() > 0) {
                content.append("&");
            }
            content.append(entry.getKey()).append("=").append(entry.getValue());
        }
        if (StringUtils.isNotBlank(body)) {
            // No separator goes before the body: params b=2, a=1 with body {"x":1} give
            // a=1&b=2{"x":1}.
            content.append(body);
        }
        this.signContent = content.toString();
    }

    public String getSignContent() {
        return signContent;
    }
}
