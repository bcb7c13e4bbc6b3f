/*
 * Carries service title, code and message through Lombok accessors; all three stay null unless
 * set.
 */
package sog.base.service.data.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 业务响应对象基类，业务异常时携带服务标题、编码和信息
 */
@Data
public class BaseResp implements Serializable {
    private String serviceTitle;
    private String serviceCode;
    private String serviceMsg;
}
