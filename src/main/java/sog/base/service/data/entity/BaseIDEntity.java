/*
 * Gives entities a Long key mapped to column entity_id, with chained setters from Lombok.
 */
package sog.base.service.data.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 主键实体，主键由雪花算法在新增时填充
 */
@Data
@Accessors(chain = true)
public class BaseIDEntity implements Serializable {
    /**
     * IdType.INPUT means MyBatis-Plus does not generate the key, so a value must be present before
     * insert.
     */
    @TableId(value = "entity_id", type = IdType.INPUT)
    private Long entityId;
}
