/*
 * Points example.inner-url at a port nothing listens on, so the inner echo fails and the Feign
 * fallback answers, and watches a logger's level follow the served Apollo config.
 */
package sog.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The Feign fallback when the inner service can't be reached, and log levels changed at run time from
 * the Apollo config service.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "sog.service.skip-sign=true")
class FallbackAndLogLevelTest extends ExampleTestSupport {

    @DynamicPropertySource
    static void closedInnerPort(DynamicPropertyRegistry registry) throws IOException {
        // The socket closes when the block ends, leaving a just-free port where connecting is
        // refused; the lambda only reads the number.
        try (ServerSocket socket = new ServerSocket(0)) {
            registry.add("example.inner-url", () -> "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    @Test
    void unreachableInnerServiceAnswersThroughTheFallbackFactory(CapturedOutput output) {
        // The fallback message is the data of the outer answer, since getInnerEcho answers the
        // message when the echo carries no data.
        assertEquals("内部服务暂不可用", call(HttpMethod.GET, "/srv/demo/inner-echo?name=bob", null).getString("data"));
        assertThat(output).containsPattern("触发Feign熔断机制，原因：.*refused.*/srv/inner/echo\\?name=bob");
    }

    private static boolean debugWithin(String logger, boolean expected) throws InterruptedException {
        // Polls up to 100 times at 100 ms and answers the final level, so a timeout shows as a
        // failed assertEquals.
        for (int i = 0; i < 100 && LoggerFactory.getLogger(logger).isDebugEnabled() != expected; i++) {
            Thread.sleep(100);
        }
        return LoggerFactory.getLogger(logger).isDebugEnabled();
    }

    @Test
    void loggingLevelsFollowTheConfigService() throws Exception {
        String logger = "sog.example.mapper";
        assertEquals(false, debugWithin(logger, false));
        // Serving the debug level turns it on; serving only an unrelated key afterwards removes
        // the setting and debug goes off.
        Files.write(APOLLO_FILE, "logging.level.sog.example.mapper=debug\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(true, debugWithin(logger, true));
        Files.write(APOLLO_FILE, "sample.key=3\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(false, debugWithin(logger, false));
    }
}
