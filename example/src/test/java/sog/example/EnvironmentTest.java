/*
 * Starts the example several times in one JVM under different projectEnv settings and checks how
 * each start ends and which beans exist. start builds a context from ExampleApplication on a free
 * port, optionally with PingService. serveApolloProjectEnv rewrites the served config and waits
 * for the Apollo client cache, and assertBeans checks the three environment-dependent beans. The
 * cases run in order, each relying on the property and config the one before left.
 */
package sog.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.BlockAttackInnerInterceptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;

import sog.base.api.annotation.ApiMethod;
import sog.base.api.annotation.EnableApiMethod;
import sog.base.apollo.client.utils.ApolloCachePropertiesUtils;
import sog.base.service.handler.CodeValidatorHandler;
import sog.base.service.service.AbstractCrudService;
import sog.example.data.entity.Demo;
import sog.example.mapper.DemoMapper;

/**
 * projectEnv from the system property or the Apollo cache decides whether the example starts and
 * which beans it has; in LOCAL a convention break stops the start. One JVM: the library registers once.
 */
@ExtendWith(OutputCaptureExtension.class)
class EnvironmentTest extends ExampleTestSupport {

    /**
     * A minimal API so that a service whose name breaks the ServiceImpl rule can be registered.
     */
    @EnableApiMethod
    public interface PingApi {
        @ApiMethod(path = "env/ping", method = RequestMethod.GET)
        String getPing();
    }

    /** A service whose name breaks the ServiceImpl rule. */
    public static class PingService extends AbstractCrudService<DemoMapper, Demo> implements PingApi {
        @Override
        public String getPing() {
            return "pong";
        }
    }

    /**
     * Registering in an initializer puts PingService in the context before refresh, where the
     * convention check sees it; the argument port 0 outranks the fixed server.port system
     * property.
     */
    private static ConfigurableApplicationContext start(boolean withPingService, String... args) {
        return new SpringApplicationBuilder(ExampleApplication.class)
                .initializers(context -> {
                    if (withPingService) {
                        ((GenericApplicationContext) context).registerBean(PingService.class);
                    }
                })
                .run(StringUtils.addStringToArray(args, "--server.port=0"));
    }

    private static String rootMessage(Throwable e) {
        // Compares the innermost cause's message, the one the startup check threw, rather than a
        // wrapping exception's.
        return NestedExceptionUtils.getMostSpecificCause(e).getMessage();
    }

    /** Serves projectEnv (none for null) from the Apollo stand-in and waits for the client's cache to hold it. */
    private static void serveApolloProjectEnv(String value) throws Exception {
        // With no value another key is served, so projectEnv leaves the config while the file
        // still changes.
        Files.write(APOLLO_FILE, (value == null ? "sample.key=2" : "projectEnv=" + value).getBytes(StandardCharsets.UTF_8));
        // Polls up to 100 times at 100 ms, about 10 seconds; Objects.equals also covers waiting
        // for the key to vanish, i.e. null, and a timeout ends quietly.
        for (int i = 0; i < 100 && !Objects.equals(value, ApolloCachePropertiesUtils.getProperties().getProperty("projectEnv")); i++) {
            Thread.sleep(100);
        }
    }

    private static void assertBeans(ConfigurableApplicationContext context, boolean local, boolean nonPro) {
        // One CodeValidatorHandler only in LOCAL, exactly one block-attack interceptor and the
        // controllerApi bean only outside production.
        assertThat(context.getBeansOfType(CodeValidatorHandler.class)).hasSize(local ? 1 : 0);
        assertThat(context.getBean(MybatisPlusInterceptor.class).getInterceptors())
                .haveExactly(nonPro ? 1 : 0, new org.assertj.core.api.Condition<>(BlockAttackInnerInterceptor.class::isInstance, "block attack"));
        assertThat(context.containsBean("controllerApi")).isEqualTo(nonPro);
    }

    @Test
    void projectEnvDecidesTheStartAndTheBeans(CapturedOutput output) throws Exception {
        // With projectEnv neither set nor served, the start fails with the library's config tip,
        // formatted with projectEnv in all three places.
        System.clearProperty("projectEnv");
        assertThatThrownBy(() -> start(false)).satisfies(e -> assertThat(rootMessage(e))
                .isEqualTo(MessageFormat.format(ApolloCachePropertiesUtils.configTip, "projectEnv", "projectEnv", "projectEnv")));

        System.setProperty("projectEnv", "unknown");
        assertThatThrownBy(() -> start(false)).satisfies(e -> assertThat(rootMessage(e)).startsWith("属性projectEnv未配置或配置值不正确"));

        // from the Apollo cache, in LOCAL: the conventions are checked and a break stops the start
        System.clearProperty("projectEnv");
        // With the property cleared the served local value is used; PingService's name lacks
        // ServiceImpl, so the start stops after the log already shows the value and the mapper
        // checks.
        serveApolloProjectEnv("local");
        assertThatThrownBy(() -> start(true)).satisfies(e -> assertThat(rootMessage(e))
                .isEqualTo("Service:" + PingService.class.getName() + " 必须以ServiceImpl结尾"));
        assertThat(output).contains("当前项目的projectEnv的配置值为:local")
                .contains("Mapper:sog.example.mapper.RawSqlMapper,方法insertWithoutColumns校验完成");

        serveApolloProjectEnv(null);
        // With the key no longer served, DEV comes from the system property: no code checker, but
        // the non-production beans.
        System.setProperty("projectEnv", "DEV");
        try (ConfigurableApplicationContext context = start(false)) {
            assertBeans(context, false, true);
        }
        try (ConfigurableApplicationContext context = start(false, "--swagger.enabled=false")) {
            assertThat(context.containsBean("controllerApi")).isFalse();
        }

        System.clearProperty("projectEnv");
        // PRO from the Apollo cache drops all three beans.
        serveApolloProjectEnv("PRO");
        try (ConfigurableApplicationContext context = start(false)) {
            assertBeans(context, false, false);
        }
    }
}
