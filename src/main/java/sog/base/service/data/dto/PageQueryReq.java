package sog.base.service.data.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 分页查询请求对象
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class PageQueryReq extends BaseReq {
    /** 页码，从1开始 **/
    private Long pageNum = 1L;
    /** 每页条数 **/
    private Long pageSize = 10L;
}
