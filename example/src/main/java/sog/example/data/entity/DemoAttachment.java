/*
 * Row of table example_attachment for one stored file: content type, original name, size, storage
 * name, path and type, and tableId, the owning demo's id as a string.
 */
package sog.example.data.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

import sog.base.service.data.entity.BaseEntity;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("example_attachment")
public class DemoAttachment extends BaseEntity {
    private String tableId;
    private String contentType;
    private String originalFilename;
    private Long sizeBytes;
    private String storeName;
    private String storePath;
    private String storeType;
}
