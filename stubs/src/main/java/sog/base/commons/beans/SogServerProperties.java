/* Stand-in for the maker's sog.base.commons library (not served by any registry): the server settings the callers need. */
package sog.base.commons.beans;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;

@Getter
public class SogServerProperties {
    /** server.servlet.context-path, "" when unset */
    @Value("${server.servlet.context-path:}")
    private String contextPath = "";
}
