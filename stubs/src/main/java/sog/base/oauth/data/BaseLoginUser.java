/* Stand-in for the maker's sog.base.oauth sign-in library (not served by any registry): the signed-in user. */
package sog.base.oauth.data;

import lombok.Data;

@Data
public class BaseLoginUser {
    private String userId;
    private String userName;
    private String realName;
}
