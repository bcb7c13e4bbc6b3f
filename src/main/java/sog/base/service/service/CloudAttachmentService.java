package sog.base.service.service;

/**
 * 附件服务，由业务模块实现，Bean名即附件接口URL中的服务名
 */
public interface CloudAttachmentService {

    /**
     * 删除附件
     */
    void delete(String attachmentId);
}
