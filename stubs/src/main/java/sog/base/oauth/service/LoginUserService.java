/* Stand-in for the maker's sog.base.oauth sign-in library (not served by any registry): who is signed in on the current request. */
package sog.base.oauth.service;

import java.util.LinkedHashMap;
import java.util.List;

import sog.base.oauth.data.BaseLoginUser;

public interface LoginUserService {

    /** @return the current user (a SogLoginUser), never null; its fields are blank where nobody is signed in */
    BaseLoginUser getLoginUser();

    /** @return the current user's authorities, one map per authority; empty, never null, where there are none */
    @SuppressWarnings("rawtypes")
    List<LinkedHashMap> getAuthorities();
}
