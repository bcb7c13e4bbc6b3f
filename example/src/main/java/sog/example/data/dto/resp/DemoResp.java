/*
 * Demo as answered to callers: entity fields copied by property name, updateDate derived from the
 * entity's update time, and the ids of its attachments.
 */
package sog.example.data.dto.resp;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import sog.base.service.data.dto.BaseResp;

@Data
@EqualsAndHashCode(callSuper = true)
public class DemoResp extends BaseResp {
    private Long entityId;
    private String name;
    private BigDecimal amount;
    private String remark;
    private LocalDateTime createTime;
    private Date updateDate;
    private List<Long> attachmentIds;
}
