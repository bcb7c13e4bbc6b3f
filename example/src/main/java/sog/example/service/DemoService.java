/*
 * Declares the demo API, each method bound by @ApiMethod to a path and HTTP verb that callers
 * reach under /srv/, e.g. GET /srv/demo/types. It covers echoing query parameters converted to
 * their declared types, reading one demo with its attachment ids, paging, creating, updating and
 * deleting demos, and the inner echo through Feign; DemoServiceImpl implements it.
 */
package sog.example.service;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotBlank;

import org.springframework.web.bind.annotation.RequestMethod;

import sog.base.api.annotation.ApiMethod;
import sog.base.api.annotation.EnableApiMethod;
import sog.base.api.enums.ApiMethodType;
import sog.base.service.data.dto.PageInfo;
import sog.example.data.dto.req.DemoPageReq;
import sog.example.data.dto.req.DemoSaveReq;
import sog.example.data.dto.resp.DemoResp;
import sog.example.data.enums.DemoTypeEnum;

@EnableApiMethod(type = ApiMethodType.DEFAULT)
public interface DemoService {

    @ApiOperation("查询参数类型转换")
    @ApiMethod(path = "demo/types", method = RequestMethod.GET)
    Map<String, Object> queryTypes(Long longValue, Integer intValue, Boolean boolValue, BigDecimal decimalValue,
                                   List<Long> ids, Set<Long> idSet, Map<String, Object> extra, DemoTypeEnum type);

    @ApiOperation("按ID查询")
    @ApiImplicitParams({@ApiImplicitParam(name = "id", value = "主键ID", required = true)})
    @ApiMethod(path = "demo/{id}", method = RequestMethod.GET)
    DemoResp getDemo(Long demoId);

    @ApiOperation("分页查询")
    @ApiMethod(path = "demo/page", method = RequestMethod.GET)
    PageInfo<DemoResp> queryDemoPage(DemoPageReq req);

    /**
     * POST and PUT on the same path tell create from update, and update needs entityId in the
     * body.
     */
    @ApiOperation("新增")
    @ApiMethod(path = "demo", method = RequestMethod.POST)
    Long saveDemo(DemoSaveReq req);

    @ApiOperation("修改")
    @ApiMethod(path = "demo", method = RequestMethod.PUT)
    Boolean updateDemo(DemoSaveReq req);

    @ApiOperation("删除")
    @ApiMethod(path = "demo/{id}", method = RequestMethod.DELETE)
    Boolean deleteDemo(Long id);

    @ApiOperation("经Feign调用内部服务")
    @ApiMethod(path = "demo/inner-echo", method = RequestMethod.GET)
    String getInnerEcho(@NotBlank String name);
}
