package sog.base.service.controller.attachement;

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

            LocalSaveAttachmentService attachmentService = (LocalSaveAttachmentService) SpringContextUtils.getBean(service);
            for (MultipartFile file : files) {
                //文件类型
                String contentType = file.getContentType();
                //原始文件名
                String fileName = file.getOriginalFilename();

                //jdk8日期格式
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                String today = LocalDate.now().format(formatter);
                //存储路径/yyyy-MM-dd
                String basePath = attachmentService.getStorePath();
                basePath = basePath + File.separator + today;
                //后缀名，含 . 如 .jpg，无后缀时为空
                int dotIndex = fileName.lastIndexOf(".");
                String suffixName = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
                String storeName = System.currentTimeMillis() + suffixName;
                File savedFile = new File(basePath + File.separator + storeName);
                if (!savedFile.getParentFile().exists()) {
                    savedFile.getParentFile().mkdirs();
                }

                //请求的文件保持到新的地址
                file.transferTo(savedFile);

                AttachmentData attachmentData = new AttachmentData();
                attachmentData.setEntityId(SpringContextUtils.getBean(Snowflake.class).nextId());
                attachmentData.setContentType(contentType);
                attachmentData.setOriginalFilename(fileName);
                attachmentData.setSizeBytes(file.getSize());
                attachmentData.setStoreName(storeName);
                attachmentData.setStorePath(savedFile.getPath());
                attachmentData.setStoreType("LOCAL");
                AttachmentBusinessData businessData = attachmentService.buildBusinessData();
                businessData.setTableId(tableId);

                attachmentService.save(attachmentData,businessData);
                attacementIdList.add(attachmentData.getEntityId());

            }
            return attacementIdList;
        }catch (IOException ioEx){
            log.error(">>>>>>附件保存失败", ioEx);
            throw new ApiServiceException("附件保存失败");
        } catch (Exception e) {
            throw new ApiServiceException("service不存在");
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
            LocalSaveAttachmentService attachmentService = (LocalSaveAttachmentService) SpringContextUtils.getBean(service);
            AttachmentData attachmentData = attachmentService.load(attachmentId);
            File file = new File(attachmentData.getStorePath());
            if(file.exists()){
                response.setContentType("application/force-download");
                response.setHeader("Content-Disposition", "attachment;fileName="+ attachmentData.getOriginalFilename());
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
                }

                log.info(">>>>>>附件开始下载,attachmentId = {},fileName = {}",attachmentId,attachmentData.getOriginalFilename());
                try{
                    bis.close();
                    fis.close();
                }catch (IOException e){
                    log.error(">>>>>>附件下载失败", e);
                    throw new ApiServiceException("附件下载失败");
                }
                // 文件内容已写入响应，不再输出ResultData
                return null;
            }
        } catch (Exception e) {
            throw new ApiServiceException("service不存在");
        }
        return ResultData.success();
    }

    /**
     * 附件删除
     */
    @Override
    public void delete(String service, String attachmentId) {
        try {
            CloudAttachmentService attachmentService = (CloudAttachmentService) SpringContextUtils.getBean(service);
            attachmentService.delete(attachmentId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiServiceException("service不存在");
        }
    }

}
