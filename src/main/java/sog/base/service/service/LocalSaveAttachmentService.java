package sog.base.service.service;

import sog.base.service.data.sys.AttachmentBusinessData;
import sog.base.service.data.sys.AttachmentData;

/**
 * 本地存储的附件服务，由业务模块实现
 */
public interface LocalSaveAttachmentService extends CloudAttachmentService {

    /**
     * 附件存储的根目录
     */
    String getStorePath();

    /**
     * 创建附件所属的业务数据
     */
    AttachmentBusinessData buildBusinessData();

    /**
     * 保存附件记录
     */
    void save(AttachmentData attachmentData, AttachmentBusinessData businessData);

    /**
     * 按附件ID取得附件记录
     */
    AttachmentData load(String attachmentId);
}
