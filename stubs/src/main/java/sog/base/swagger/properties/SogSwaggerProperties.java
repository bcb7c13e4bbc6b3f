/* Stand-in for the maker's sog.base.swagger library (not served by any registry): Swagger settings under sog.swagger. */
package sog.base.swagger.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "sog.swagger")
public class SogSwaggerProperties {

    /** sog.swagger.contact.name / .url / .email; null unless configured */
    private Contact contact;

    @Data
    public static class Contact {
        private String name;
        private String url;
        private String email;
    }
}
