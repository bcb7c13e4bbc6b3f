/*
 * Servlet filter that hands later handlers a request wrapper whose parameter reads return
 * HTML-escaped values. getParameter, getParameterValues and getParameterMap all pass through
 * escape, so any way of reading parameters sees the same escaped text; the request body is not
 * touched.
 */
package sog.base.service.handler.xss;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 防XSS攻击过滤器：请求参数值中的HTML标记字符转义后再交给后续处理
 */
public class AttackHandlerFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The cast assumes an HTTP request; other request types throw ClassCastException.
        chain.doFilter(new AttackHandlerRequestWrapper((HttpServletRequest) request), response);
    }

    /**
     * 转义 &amp; &lt; &gt;，引号保持原样，以免JSON文本参数无法解析
     */
    static String escape(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first, otherwise the & inside the later &lt; and &gt; would be escaped
        // again; "<a&b>" becomes "&lt;a&amp;b&gt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static class AttackHandlerRequestWrapper extends HttpServletRequestWrapper {

        AttackHandlerRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getParameter(String name) {
            return escape(super.getParameter(name));
        }

        @Override
        public String[] getParameterValues(String name) {
            String[] values = super.getParameterValues(name);
            if (values == null) {
                return null;
            }
            String[] escaped = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                escaped[i] = escape(values[i]);
            }
            return escaped;
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            // Built fresh from getParameterValues so map values are escaped too; LinkedHashMap
            // keeps the original parameter order.
            Map<String, String[]> escaped = new LinkedHashMap<>();
            for (String name : super.getParameterMap().keySet()) {
                escaped.put(name, getParameterValues(name));
            }
            return escaped;
        }
    }
}
