/* Stand-in for the maker's sog.base.api library (not served by any registry): the paths and HTTP method under which a service method is served. */
package sog.base.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMethod;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiMethod {
    String[] path();

    RequestMethod method() default RequestMethod.GET;
}
