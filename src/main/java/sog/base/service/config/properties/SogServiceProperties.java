/*
 * Binds the settings under the "sog.service" prefix into a refreshable bean: the service
 * environment, the Apollo environment, and whether request signature checks are skipped, which
 * AbstractApiController reads on each call.
 */
package sog.base.service.config.properties;

import com.ctrip.framework.apollo.core.enums.Env;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

import sog.base.apollo.client.enums.EnvEnum;

/**
 * 框架服务配置
 */
@Data
@Accessors(chain = true)
@RefreshScope
@ConfigurationProperties(prefix = "sog.service")
@EnableConfigurationProperties(SogServiceProperties.class)
public class SogServiceProperties {
    /** 服务环境 **/
    private EnvEnum env;

    /**
     * Chained Lombok setters return this instance, so several values can be set in one expression.
     */
    private Env apolloEnv;

    /** 校验方式 true：跳过校验 false：需要校验 **/
    private boolean skipSign;
}
