/* Stand-in for the auto-configuration of the maker's libraries (not served by any registry): registers
   the beans they would register themselves; each gives way to an application's own bean of its type. */
package sog.base.stubs;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

import sog.base.commons.beans.SogServerProperties;
import sog.base.commons.beans.SpringContextUtils;
import sog.base.oauth.service.HeaderLoginUserService;
import sog.base.oauth.service.LoginUserService;
import sog.base.swagger.properties.SogSwaggerProperties;

@Configuration(proxyBeanMethods = false)
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@EnableConfigurationProperties
public class StubsAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public SpringContextUtils springContextUtils() {
        return new SpringContextUtils();
    }

    @Bean
    @ConditionalOnMissingBean
    public SogServerProperties sogServerProperties() {
        return new SogServerProperties();
    }

    /** bound to sog.swagger.* through the class's @ConfigurationProperties */
    @Bean
    @ConditionalOnMissingBean
    public SogSwaggerProperties sogSwaggerProperties() {
        return new SogSwaggerProperties();
    }

    @Bean
    @ConditionalOnMissingBean
    public LoginUserService loginUserService() {
        return new HeaderLoginUserService();
    }
}
