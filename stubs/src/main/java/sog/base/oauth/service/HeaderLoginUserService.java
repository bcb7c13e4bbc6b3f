/* Stand-in for the maker's sog.base.oauth sign-in library (not served by any registry): takes the
   signed-in user from the current request's headers, as a gateway in front of the service would set them:
   userId, userName, realName (URL-encoded UTF-8 where not plain ASCII) and authorities (a JSON array of objects). */
package sog.base.oauth.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import sog.base.oauth.data.SogLoginUser;

@Slf4j
@SuppressWarnings("rawtypes")
public class HeaderLoginUserService implements LoginUserService {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final TypeReference<List<LinkedHashMap>> AUTHORITIES_TYPE = new TypeReference<List<LinkedHashMap>>() {
    };

    @Override
    public SogLoginUser getLoginUser() {
        SogLoginUser user = new SogLoginUser();
        HttpServletRequest request = currentRequest();
        if (request != null) {
            user.setUserId(decodedHeader(request, "userId"));
            user.setUserName(decodedHeader(request, "userName"));
            user.setRealName(decodedHeader(request, "realName"));
        }
        return user;
    }

    @Override
    public List<LinkedHashMap> getAuthorities() {
        HttpServletRequest request = currentRequest();
        String json = request == null ? null : request.getHeader("authorities");
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        try {
            List<LinkedHashMap> authorities = OBJECT_MAPPER.readValue(json, AUTHORITIES_TYPE);
            return authorities == null ? new ArrayList<>() : authorities;
        } catch (Exception e) {
            log.warn("请求头authorities不是JSON对象数组，按无权限处理: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    private static HttpServletRequest currentRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) attributes).getRequest();
        }
        return null;
    }

    private static String decodedHeader(HttpServletRequest request, String name) {
        String value = request.getHeader(name);
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // not URL-encoded after all (e.g. a lone '%'): taken as sent
            return value;
        }
    }
}
