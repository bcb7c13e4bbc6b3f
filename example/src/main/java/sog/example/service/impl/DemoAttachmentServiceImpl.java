/*
 * Stores demo attachments for the shared attachment handling under the bean name demoAttachment,
 * with files below example.attachment-path and one DemoAttachment row per file. save copies the
 * file data by property name into a new row and sets tableId from the business data. load reads a
 * row by numeric id and copies it back. delete loads first, then removes the file on disk and the
 * row.
 */
package sog.example.service.impl;

import java.io.File;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import sog.base.service.data.sys.AttachmentBusinessData;
import sog.base.service.data.sys.AttachmentData;
import sog.base.service.service.AbstractCrudService;
import sog.base.service.service.LocalSaveAttachmentService;
import sog.example.data.entity.DemoAttachment;
import sog.example.mapper.DemoAttachmentMapper;

/**
 * 示例数据的附件，附件接口URL中的服务名为demoAttachment
 */
@Service("demoAttachment")
public class DemoAttachmentServiceImpl extends AbstractCrudService<DemoAttachmentMapper, DemoAttachment>
        implements LocalSaveAttachmentService {

    @Value("${example.attachment-path}")
    private String storePath;

    @Override
    public String getStorePath() {
        return storePath;
    }

    @Override
    public AttachmentBusinessData buildBusinessData() {
        return new AttachmentBusinessData();
    }

    @Override
    public void save(AttachmentData attachmentData, AttachmentBusinessData businessData) {
        DemoAttachment attachment = new DemoAttachment();
        BeanUtils.copyProperties(attachmentData, attachment);
        attachment.setTableId(businessData.getTableId());
        save(attachment);
    }

    @Override
    public AttachmentData load(String attachmentId) {
        // Long.valueOf throws NumberFormatException for an id that isn't a decimal number, e.g.
        // "abc".
        DemoAttachment attachment = getById(Long.valueOf(attachmentId));
        if (attachment == null) {
            return null;
        }
        AttachmentData attachmentData = new AttachmentData();
        BeanUtils.copyProperties(attachment, attachmentData);
        return attachmentData;
    }

    @Override
    public void delete(String attachmentId) {
        AttachmentData attachmentData = load(attachmentId);
        if (attachmentData != null) {
            // File.delete answers false without throwing when the file is missing, so the row is
            // removed either way.
            new File(attachmentData.getStorePath()).delete();
            removeById(attachmentData.getEntityId());
        }
    }
}
