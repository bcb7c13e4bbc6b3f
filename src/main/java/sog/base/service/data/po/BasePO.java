package sog.base.service.data.po;

import java.io.Serializable;

/**
 * mapper层查询对象基类
 */
public class BasePO implements Serializable {
}
