/*
 * Builds the fallback client, which answers every echo with a failed ResultData carrying a fixed
 * message, whatever the cause.
 */
package sog.example.feign;

import feign.hystrix.FallbackFactory;

import org.springframework.stereotype.Component;

import sog.base.commons.ResultData;

@Component
public class DemoInnerClientFallbackFactory implements FallbackFactory<DemoInnerClient> {

    @Override
    public DemoInnerClient create(Throwable cause) {
        return name -> ResultData.fail("内部服务暂不可用");
    }
}
