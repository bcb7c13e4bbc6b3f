package sog.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import sog.base.apollo.configservice.ConfigServiceStub;

/**
 * Starts the Apollo config-service stand-in (serving a temporary properties file, with its own client
 * cache folder) before the example's context, as the README's start command does, and calls the
 * example over HTTP the way curl does.
 */
public abstract class ExampleTestSupport {

    protected static final Path APOLLO_FILE;

    protected static final ConfigServiceStub CONFIG_SERVICE;

    protected static final int PORT;

    private static final RestTemplate REST = new RestTemplate();

    static {
        try {
            APOLLO_FILE = Files.createTempFile("apollo-config", ".properties");
            Files.write(APOLLO_FILE, "sample.key=1\n".getBytes(StandardCharsets.UTF_8));
            CONFIG_SERVICE = ConfigServiceStub.start(APOLLO_FILE, 0);
            System.setProperty("apollo.meta", CONFIG_SERVICE.getUrl());
            System.setProperty("apollo.cache-dir", Files.createTempDirectory("apollo-cache").toString());
            // a fixed port, so that the Feign client's URL (example.inner-url) reaches this very server
            try (ServerSocket socket = new ServerSocket(0)) {
                PORT = socket.getLocalPort();
            }
            System.setProperty("server.port", String.valueOf(PORT));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // lets HttpURLConnection send Origin, as a browser does for CORS
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        REST.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }
        });
    }

    /** Sends a request like curl (Accept: *&#47;*), headers given as name, value pairs; answers the raw response. */
    protected static ResponseEntity<String> exchange(HttpMethod method, String path, String body, String... headers) {
        RequestEntity.BodyBuilder request = RequestEntity.method(method, URI.create("http://127.0.0.1:" + PORT + path))
                .accept(MediaType.ALL).contentType(MediaType.APPLICATION_JSON);
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return REST.exchange(body == null ? request.build() : request.body(body), String.class);
    }

    /** Sends a request and parses the ResultData answer. */
    protected static JSONObject call(HttpMethod method, String path, String body, String... headers) {
        return JSON.parseObject(exchange(method, path, body, headers).getBody(), Feature.OrderedField);
    }

    /** The Sign header a client sends: hex SHA-1 of the signed content. */
    protected static String sign(String content) {
        return cn.hutool.crypto.digest.DigestUtil.sha1Hex(content);
    }
}
