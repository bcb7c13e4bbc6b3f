package sog.base.service.data.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 分页查询结果
 */
@Data
public class PageInfo<T> implements Serializable {
    /** 总条数 **/
    private Long total;
    /** 当前页数据 **/
    private List<T> list;
}
