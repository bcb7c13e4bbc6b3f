/*
 * Request body for creating or updating a demo; name must not be blank, and entityId is ignored on
 * create but required on update.
 */
package sog.example.data.dto.req;

import java.math.BigDecimal;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

import sog.base.service.data.dto.BaseReq;

@Data
@EqualsAndHashCode(callSuper = false)
public class DemoSaveReq extends BaseReq {
    /** 修改时必填 **/
    private Long entityId;
    @NotBlank
    private String name;
    private BigDecimal amount;
    private String remark;
}
