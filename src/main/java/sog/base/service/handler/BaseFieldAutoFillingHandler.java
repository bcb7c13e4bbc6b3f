package sog.base.service.handler;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

/**
 * 基础字段自动填充处理器
 */
public interface BaseFieldAutoFillingHandler extends MetaObjectHandler {

}
