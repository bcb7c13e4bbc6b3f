/*
 * Declares one inner-type API method, inner/echo over GET, which DemoInnerServiceImpl answers and
 * DemoInnerClient calls at /srv/inner/echo.
 */
package sog.example.api.inner.service;

import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.RequestMethod;

import sog.base.api.annotation.ApiMethod;
import sog.base.api.annotation.EnableApiMethod;
import sog.base.api.enums.ApiMethodType;

/**
 * 只供其他服务经Feign调用的内部服务
 */
@EnableApiMethod(type = ApiMethodType.INNER)
public interface DemoInnerService {

    @ApiOperation("内部回显")
    @ApiMethod(path = "inner/echo", method = RequestMethod.GET)
    String getEcho(String name);
}
