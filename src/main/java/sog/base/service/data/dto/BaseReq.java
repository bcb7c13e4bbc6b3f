package sog.base.service.data.dto;

import java.io.Serializable;

/**
 * 业务请求对象基类
 */
public class BaseReq implements Serializable {
}
