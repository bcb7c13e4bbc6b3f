/* Stand-in for the maker's sog.base.swagger library (not served by any registry): base of the Swagger
   configurations; documents date and time types as strings. */
package sog.base.swagger;

import com.fasterxml.classmate.TypeResolver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import springfox.documentation.schema.AlternateTypeRule;

public abstract class AbstractSwaggerConfiguration {

    /** rules for Docket.alternateTypeRules: LocalDateTime, LocalDate and Date are shown as String */
    protected AlternateTypeRule[] getAlternateTypeRules(TypeResolver typeResolver) {
        return new AlternateTypeRule[]{
                new AlternateTypeRule(typeResolver.resolve(LocalDateTime.class), typeResolver.resolve(String.class)),
                new AlternateTypeRule(typeResolver.resolve(LocalDate.class), typeResolver.resolve(String.class)),
                new AlternateTypeRule(typeResolver.resolve(Date.class), typeResolver.resolve(String.class))
        };
    }
}
