/* Stand-in for the maker's sog.base.api library (not served by any registry): marks a service interface whose @ApiMethod methods are served as API. */
package sog.base.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import sog.base.api.enums.ApiMethodType;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableApiMethod {
    ApiMethodType type() default ApiMethodType.DEFAULT;
}
