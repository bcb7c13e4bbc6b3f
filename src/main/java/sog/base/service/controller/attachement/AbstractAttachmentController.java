/*
 * Declares the attachment REST contract under "attachment": upload several multipart files for a
 * service and a table row and get back the new ids, download one attachment by service and id, and
 * delete one by service and id. A concrete subclass supplies the behaviour and inherits these
 * mappings and their Swagger parameter docs. The service path segment chooses which backing
 * service handles the call; the tableId ties uploads to a business row.
 */
package sog.base.service.controller.attachement;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import sog.base.commons.ResultData;
import sog.base.service.controller.AbstractController;

/**
 * @desc: 附件管理
 */
@Slf4j
@RestController
@RequestMapping("attachment")
@Api(tags = "附件相关功能")
public abstract class AbstractAttachmentController extends AbstractController {

    /**
     * 附件上传
     */
    @PostMapping("upload/{service}/{tableId}")
    @ApiOperation("附件上传")
    @ApiImplicitParams({@ApiImplicitParam(name = "files", value = "文件", required = true),
            @ApiImplicitParam(name = "service", value = "服务名", required = true),
            @ApiImplicitParam(name = "tableId", value = "服务表主键ID", required = true)})
    @ResponseBody
    public abstract List<Long> upload(@RequestParam(value = "files") MultipartFile[] files,
                                      @PathVariable(value = "service") String service,
                                      @PathVariable(value = "tableId") String tableId,
                                      HttpServletRequest request) throws Exception;

    /**
     * 附件下载
     */
    @GetMapping("download/{service}/{attachmentId}")
    @ApiOperation("附件下载")
    @ApiImplicitParams({
            // Download writes the file to the response and returns ResultData, so an
            // implementation may return null once the body is written.
            @ApiImplicitParam(name = "service", value = "服务名", required = true),
            @ApiImplicitParam(name = "attachmentId", value = "附件ID", required = true),
    })
    @ResponseBody
    public abstract ResultData downLoad(HttpServletResponse response,
                                        @PathVariable(value = "service") String service,
                                        @PathVariable(value = "attachmentId") String attachmentId);

    /**
     * 附件删除
     */
    @DeleteMapping("/{service}/{attachmentId}")
    @ApiOperation("附件删除")
    @ApiImplicitParams({
            // Deletion uses HTTP DELETE on attachment/{service}/{attachmentId}, with no action
            // word in the path.
            @ApiImplicitParam(name = "service", value = "服务名", required = true),
            @ApiImplicitParam(name = "attachmentId", value = "附件ID", required = true),
    })
    @ResponseBody
    public abstract void delete(@PathVariable(value = "service") String service,
                                @PathVariable(value = "attachmentId") String attachmentId);

}
