package sog.base.service.data.sys;

import java.io.Serializable;

import lombok.Data;

/**
 * 附件所属的业务数据
 */
@Data
public class AttachmentBusinessData implements Serializable {
    /** 业务表主键ID **/
    private String tableId;
}
