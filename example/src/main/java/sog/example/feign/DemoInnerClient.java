/*
 * Feign client for the inner echo at the base URL in example.inner-url. When a call fails,
 * DemoInnerClientFallbackFactory supplies the answer, and the ResultData arrives untyped.
 */
package sog.example.feign;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

import sog.base.commons.ResultData;

/**
 * 内部服务DemoInnerService的Feign客户端
 */
@FeignClient(name = "demo-inner", url = "${example.inner-url}", fallbackFactory = DemoInnerClientFallbackFactory.class)
public interface DemoInnerClient {

    @GetMapping("/srv/inner/echo")
    ResultData getEcho(@RequestParam("name") String name);
}
