/*
 * Applies logger level changes from Apollo as soon as they arrive, without a restart. For each
 * changed key under logging.level., the rest of the key becomes the logger name, and the new value
 * is parsed into a Spring Boot LogLevel and pushed to the injected LoggingSystem. Keys outside
 * that prefix are ignored.
 */
package sog.base.service.config;

import com.ctrip.framework.apollo.model.ConfigChange;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.apollo.spring.annotation.ApolloConfigChangeListener;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;

import sog.base.commons.util.StringUtils;

/**
 * Apollo配置变更时，将变更的logging.level.*即时应用到日志系统
 */
@Slf4j
public class LoggingLevelConfigChangeListener {

    private static final String LOGGING_LEVEL_PREFIX = "logging.level.";

    @Resource
    private LoggingSystem loggingSystem;

    @ApolloConfigChangeListener
    public void onChange(ConfigChangeEvent changeEvent) {
        for (String key : changeEvent.changedKeys()) {
            // Only logging.level.* keys are handled, so other Apollo changes in the same event
            // pass through untouched.
            if (!key.startsWith(LOGGING_LEVEL_PREFIX)) {
                continue;
            }
            ConfigChange change = changeEvent.getChange(key);
            // For key logging.level.com.acme with value " debug ", the logger name is com.acme and
            // the level becomes DEBUG after trim and upper-casing.
            String loggerName = key.substring(LOGGING_LEVEL_PREFIX.length());
            // 删除配置时恢复为继承的级别
            LogLevel level = StringUtils.isBlank(change.getNewValue()) ? null : LogLevel.valueOf(change.getNewValue().trim().toUpperCase());
            // An unknown level name makes LogLevel.valueOf throw, so keys later in the same event
            // are not applied.
            loggingSystem.setLogLevel(loggerName, level);
            log.info("日志级别变更：{} {} -> {}", loggerName, change.getOldValue(), change.getNewValue());
        }
    }
}
