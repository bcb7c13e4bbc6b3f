/*
 * Holds stored-file metadata: size in bytes, content type, original name and storage name, path
 * and type.
 */
package sog.base.service.data.sys;

import java.io.Serializable;

import lombok.Data;

/**
 * 附件信息
 */
@Data
public class AttachmentData implements Serializable {
    private Long entityId;
    private String contentType;
    private String originalFilename;
    private Long sizeBytes;
    private String storeName;
    private String storePath;
    private String storeType;
}
