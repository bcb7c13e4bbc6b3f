/* Stand-in for the maker's sog.base.oauth sign-in library (not served by any registry): the signed-in user as LoginUserService gives it. */
package sog.base.oauth.data;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SogLoginUser extends BaseLoginUser {
}
