/*
 * Resolves the projectEnv setting into an EnvEnum and stores it on the SogServiceProperties it was
 * given, throwing when the setting can't be resolved. The value comes from the first non-blank of
 * the JVM system property, the environment variable and the Apollo cached properties.
 * ServiceRegisterListener runs validate before registering services and later reads the env it
 * sets.
 */
package sog.base.service.handler;

import java.text.MessageFormat;

import lombok.extern.slf4j.Slf4j;

import sog.base.apollo.client.enums.EnvEnum;
import sog.base.apollo.client.utils.ApolloCachePropertiesUtils;
import sog.base.commons.util.StringUtils;
import sog.base.service.config.properties.SogServiceProperties;

/**
 * 基础框架相关属性校验器
 **/
@Slf4j
public class SogServicePropertiesConfigValidator {

    private SogServiceProperties sogServiceProperties;

    public SogServicePropertiesConfigValidator(SogServiceProperties sogServiceProperties) {
        this.sogServiceProperties = sogServiceProperties;
    }

    /**
     * 验证projectEnv配置属性是否合法并赋值
     */
    public void validate() {
        log.info("*************************** 开始校验基础框架必要的属性配置值 ***************************");

        // The result can still be null or blank if none of the three sources holds a value.
        String envStr = readEnvParameterToEnviroment();
        EnvEnum envEnum = EnvEnum.convert(envStr);
        log.info(">>>>>>当前项目的projectEnv的配置值为:" + envStr);

        // A null from convert stops startup here; the message passes the key name for each
        // argument of configTip.
        if (envEnum == null) {
            throw new IllegalArgumentException(MessageFormat.format(ApolloCachePropertiesUtils.configTip, "projectEnv", "projectEnv", "projectEnv"));
        }

        this.sogServiceProperties.setEnv(envEnum);

        log.info("*************************** 结束校验基础框架必要的属性配置值 ***************************");
    }


    /**
     * 读取环境参数值：依次从系统属性、环境变量、Apollo缓存属性中读取
     *
     * @return
     */
    private String readEnvParameterToEnviroment() {
        String envStr = System.getProperty("projectEnv");
        if (StringUtils.isBlank(envStr)) {
            envStr = System.getenv("projectEnv");
        }
        if (StringUtils.isBlank(envStr)) {
            // Reached only when both earlier sources are blank; whatever this yields is returned
            // as is.
            envStr = ApolloCachePropertiesUtils.getProperties().getProperty("projectEnv");
        }
        return envStr;
    }
}
