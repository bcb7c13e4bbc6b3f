/*
 * Base persistence entity that adds audit, logical-delete and extension columns to the ID fields
 * inherited from BaseIDEntity. MyBatis-Plus fill annotations mark each column as filled on insert,
 * on update, or both, by the registered meta-object handler. fieldMap carries extra values in
 * memory only and never reaches the table or JSON output.
 */
package sog.base.service.data.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableLogic;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true)
@Data
@Accessors(chain = true)
public class BaseEntity extends BaseIDEntity implements Serializable {
    /**
     * fieldMap is excluded from the table mapping and from fastjson serialization. It starts as an
     * empty map, but setFieldMap can replace it with null.
     */
    @TableField(exist = false)
    @JSONField(serialize=false)
    private Map<String, Object> fieldMap = new HashMap<>();
    /**
     * 逻辑删除标记
     */
    @TableField( fill = FieldFill.INSERT)
    @TableLogic
    private String validFlag;
    /**
     * 创建信息
     */
    @TableField( fill = FieldFill.INSERT)
    private String createUid;
    /**
     * createUname is filled only on insert, like createUid and createTime.
     */
    @TableField(fill = FieldFill.INSERT)
    private String createUname;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    /**
     *  更新信息
    */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private String updateUid;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private String updateUname;
    /**
     * updateVersion, updateOprDesc and updateServiceNo are filled only on update, so they stay
     * null after a plain insert unless set by hand.
     */
    @TableField(fill = FieldFill.UPDATE)
    private Integer updateVersion;
    @TableField(fill = FieldFill.UPDATE)
    private String updateOprDesc;
    @TableField(fill = FieldFill.UPDATE)
    private String updateServiceNo;

    // 扩展字段
    @TableField( select = false, fill = FieldFill.INSERT)
    private String extData;

    /**
     * Lombok does not generate a getter or setter that already exists, so these hand-written
     * accessors are the ones used.
     */
    public Map<String, Object> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, Object> fieldMap) {
        this.fieldMap = fieldMap;
    }

}
