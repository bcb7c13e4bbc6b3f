/*
 * Row of table example_demo: name, amount and remark on top of the fields inherited from
 * BaseEntity, such as entityId and updateTime.
 */
package sog.example.data.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

import sog.base.service.data.entity.BaseEntity;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("example_demo")
public class Demo extends BaseEntity {
    private String name;
    private BigDecimal amount;
    private String remark;
}
