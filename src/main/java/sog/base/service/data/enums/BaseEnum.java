/*
 * Marker interface tying enums to MyBatis-Plus IEnum value mapping; adds no members.
 */
package sog.base.service.data.enums;

import com.baomidou.mybatisplus.annotation.IEnum;

public interface BaseEnum<T> extends IEnum {
}
