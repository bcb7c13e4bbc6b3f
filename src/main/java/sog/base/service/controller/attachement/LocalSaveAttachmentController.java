/*
 * Stores uploaded attachments on the local disk and serves and deletes them through a service bean
 * looked up by the service path segment. Upload writes each file to the service's store path under
 * a folder for today, named by a Snowflake id plus the original suffix. It records the metadata
 * with business data linked to tableId and returns the ids. Download loads the record, streams the
 * stored file as an attachment under its original name, and returns null; a missing record or file
 * raises "附件不存在". Failures are rethrown as ApiServiceException with Chinese messages.
 */
package sog.base.service.controller.attachement;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.Snowflake;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.multipart.MultipartFile;

import sog.base.commons.ResultData;
import sog.base.commons.beans.SpringContextUtils;
import sog.base.service.data.sys.AttachmentBusinessData;
import sog.base.service.data.sys.AttachmentData;
import sog.base.service.exception.ApiServiceException;
import sog.base.service.service.CloudAttachmentService;
import sog.base.service.service.LocalSaveAttachmentService;

/**
 * @desc: 附件管理
 */
@Slf4j
public class LocalSaveAttachmentController extends AbstractAttachmentController {

    /**
     * 附件上传
     */
    @Override
    public List<Long> upload(MultipartFile[] files,
                             @PathVariable(value = "service") String service,
                             @PathVariable(value = "tableId") String tableId,
                             HttpServletRequest request) {
        try {
            List<Long> attacementIdList = Lists.newArrayList();

            // The bean is looked up once, before any file is written, so an unknown service aborts
            // the whole batch before anything is written.
            LocalSaveAttachmentService attachmentService = getAttachmentService(service);
            for (MultipartFile file : files) {
                //文件类型
                String contentType = file.getContentType();
                //原始文件名
                String fileName = file.getOriginalFilename();

                //jdk8日期格式
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                // The date is taken again for each file, so a batch that runs across midnight may
                // be split between two folders.
                String today = LocalDate.now().format(formatter);
                //存储路径/yyyy-MM-dd
                String basePath = attachmentService.getStorePath();
                basePath = basePath + File.separator + today;
                //后缀名，含 . 如 .jpg，无后缀时为空
                int dotIndex = fileName.lastIndexOf(".");
                // For example "a.tar.gz" gives ".gz" and "README" gives ""; a null original name
                // throws and ends as "附件保存失败".
                String suffixName = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
                //以附件ID作为存储文件名，同一时刻保存的多个文件不会互相覆盖
                Long entityId = SpringContextUtils.getBean(Snowflake.class).nextId();
                String storeName = entityId + suffixName;
                File savedFile = new File(basePath + File.separator + storeName);
                // The result of mkdirs is not checked; if the folder can't be made, transferTo
                // throws IOException, which is reported as "附件保存失败".
                if (!savedFile.getParentFile().exists()) {
                    savedFile.getParentFile().mkdirs();
                }

                //请求的文件保持到新的地址
                file.transferTo(savedFile);

                AttachmentData attachmentData = new AttachmentData();
                attachmentData.setEntityId(entityId);
                attachmentData.setContentType(contentType);
                attachmentData.setOriginalFilename(fileName);
                attachmentData.setSizeBytes(file.getSize());
                attachmentData.setStoreName(storeName);
                attachmentData.setStorePath(savedFile.getPath());
                // Marks the record as stored on the local disk; storePath holds the full file path
                // that download later opens.
                attachmentData.setStoreType("LOCAL");
                // The service builds the business data; only tableId is set here.
                AttachmentBusinessData businessData = attachmentService.buildBusinessData();
                businessData.setTableId(tableId);

                // The file is already on disk before the record is saved.
                attachmentService.save(attachmentData,businessData);
                attacementIdList.add(attachmentData.getEntityId());

            }
            // The ids come back in the same order as the files array.
            return attacementIdList;
        }catch (ApiServiceException apiEx){
            // Caught first, so a "service不存在" from the lookup keeps its own message and is not
            // replaced by the generic save error.
            throw apiEx;
        }catch (IOException ioEx){
            log.error(">>>>>>附件保存失败", ioEx);
            throw new ApiServiceException("附件保存失败");
        } catch (Exception e) {
            log.error(">>>>>>附件保存失败", e);
            throw new ApiServiceException("附件保存失败");
        }
    }

    /**
     * 附件下载
     */
    @Override
    public ResultData downLoad(HttpServletResponse response,
                               @PathVariable(value = "service") String service,
                               @PathVariable(value = "attachmentId") String attachmentId) {
        try {
            LocalSaveAttachmentService attachmentService = getAttachmentService(service);
            AttachmentData attachmentData = attachmentService.load(attachmentId);
            // A null record leaves file null, and the method falls through to "附件不存在".
            File file = attachmentData == null ? null : new File(attachmentData.getStorePath());
            if(file != null && file.exists()){
                // This content type makes browsers save the file rather than show it.
                response.setContentType("application/force-download");
                response.setHeader("Content-Disposition", "attachment;fileName="+ attachmentData.getOriginalFilename());
                // Copies in 1 KB chunks until read returns -1.
                byte[] buffer = new byte[1024];
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                OutputStream os = null;
                try{
                    os = response.getOutputStream();
                    fis = new FileInputStream(file);
                    bis = new BufferedInputStream(fis);
                    int i = bis.read(buffer);
                    while(i != -1){
                        os.write(buffer, 0, i);
                        i = bis.read(buffer);
                    }
                }catch (Exception e) {
                    log.error(">>>>>>附件下载失败", e);
                    throw new ApiServiceException("附件下载失败");
                }finally {
                    // Only the input streams are closed here; the response output stream is left
                    // to the servlet container.
                    IoUtil.close(bis);
                    IoUtil.close(fis);
                }

                log.info(">>>>>>附件开始下载,attachmentId = {},fileName = {}",attachmentId,attachmentData.getOriginalFilename());
                // 文件内容已写入响应，不再输出ResultData
                return null;
            }
        } catch (ApiServiceException apiEx) {
            // Keeps the message of an inner "附件下载失败" and does not wrap it again.
            throw apiEx;
        } catch (Exception e) {
            log.error(">>>>>>附件下载失败", e);
            throw new ApiServiceException("附件下载失败");
        }
        // 附件记录或存储的文件不存在
        throw new ApiServiceException("附件不存在");
    }

    /**
     * 附件删除
     */
    @Override
    public void delete(String service, String attachmentId) {
        try {
            // Any failure here, including one inside delete itself, surfaces as the same
            // "service不存在" exception.
            CloudAttachmentService attachmentService = getAttachmentService(service);
            attachmentService.delete(attachmentId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiServiceException("service不存在");
        }
    }

    /**
     * 按URL中的服务名取得附件服务Bean，不存在时提示service不存在
     */
    private LocalSaveAttachmentService getAttachmentService(String service) {
        // The bean named by the service segment must be a LocalSaveAttachmentService; a bean of
        // any other type, or null, is reported as "service不存在".
        Object attachmentService = SpringContextUtils.getBean(service);
        if (!(attachmentService instanceof LocalSaveAttachmentService)) {
            throw new ApiServiceException("service不存在");
        }
        return (LocalSaveAttachmentService) attachmentService;
    }

}
