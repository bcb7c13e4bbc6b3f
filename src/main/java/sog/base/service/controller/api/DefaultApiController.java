/*
 * Maps every path under "srv/" to the shared API entry: DELETE, POST and PUT go to doService with
 * an optional JSON body, and GET goes to doGet. Both return ResultData as UTF-8 JSON and are left
 * out of the Swagger docs.
 */
package sog.base.service.controller.api;

import org.apache.ibatis.annotations.Param;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import sog.base.commons.ResultData;
import sog.base.service.exception.ApiServiceException;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@ApiIgnore
public class DefaultApiController extends AbstractApiController {

    @RequestMapping(value = "srv/**", produces = "application/json;charset=UTF-8", method = {RequestMethod.DELETE, RequestMethod.POST, RequestMethod.PUT})
    @Override
    public ResultData doService(@Param("") @RequestBody(required = false) Object data) throws ApiServiceException {
        return super.doService(data);
    }

    /**
     * GET requests carry no body, so only the query parameters and headers reach signing and
     * execution.
     */
    @RequestMapping(value = "srv/**", produces = "application/json;charset=UTF-8", method = {RequestMethod.GET})
    @Override
    public ResultData doGet() throws ApiServiceException {
        return super.doGet();
    }
}
