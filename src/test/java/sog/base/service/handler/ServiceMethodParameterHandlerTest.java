/*
 * Checks that a service method's parameter names come from @ApiImplicitParams on the cached
 * interface method, and that only as many names are kept as the method has parameters.
 */
package sog.base.service.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;

import org.junit.jupiter.api.Test;

class ServiceMethodParameterHandlerTest {

    interface Api {
        @ApiImplicitParams({@ApiImplicitParam(name = "id"), @ApiImplicitParam(name = "token", paramType = "header")})
        String getItem(Long id);
    }

    static class Impl implements Api {
        public String getItem(Long itemId) {
            return null;
        }
    }

    @Test
    void implicitParamsBeyondTheMethodsParametersAreIgnored() throws Exception {
        // The cache key points at the interface method, so the name is "id" rather than the
        // implementation's itemId. The second param, "token", is cut because getItem takes one
        // argument.
        ServiceMethodCache.serviceInterfaceMethodCache.put("fixture/item/GET", Api.class.getMethod("getItem", Long.class));
        assertArrayEquals(new String[]{"id"},
                ServiceMethodParameterHandler.getMethodParamNames("fixture/item/GET", Impl.class.getMethod("getItem", Long.class)));
    }
}
