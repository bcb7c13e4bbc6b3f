/*
 * Static shortcuts to the current login user and its authorities; each call fetches
 * LoginUserService from the Spring context instead of holding it.
 */
package sog.base.service.utils;

import java.util.LinkedHashMap;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import sog.base.commons.beans.SpringContextUtils;
import sog.base.oauth.data.SogLoginUser;
import sog.base.oauth.service.LoginUserService;

@Slf4j
public class LoginUserUtils {
    public static SogLoginUser getLoginUser() {
        LoginUserService loginUserService = SpringContextUtils.getBean(LoginUserService.class);
        // The service result is cast, so a user object of any other type fails here with
        // ClassCastException.
        return (SogLoginUser) loginUserService.getLoginUser();
    }

    public static String getUserId(){
        return getLoginUser().getUserId();
    }

    public static List<LinkedHashMap> getAuthorities(){
        LoginUserService loginUserService = SpringContextUtils.getBean(LoginUserService.class);
        return loginUserService.getAuthorities();
    }
}
