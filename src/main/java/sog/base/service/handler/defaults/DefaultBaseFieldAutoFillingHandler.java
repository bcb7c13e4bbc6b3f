/*
 * Fills audit columns on entities before MyBatis inserts and updates. insertFill and updateFill
 * each check the entity type, load the current login user into an instance field and set the
 * isInsert flag. They then call the private fillingBaseEntity, which writes the shared and
 * insert-only fields and finally calls the protected hook for subclasses. The user and the flag
 * are instance fields overwritten on every call, so they must be set before fillingBaseEntity
 * reads them.
 */
package sog.base.service.handler.defaults;

import cn.hutool.core.lang.Snowflake;

import java.time.LocalDateTime;
import java.util.Map;

import org.apache.ibatis.reflection.MetaObject;
import org.slf4j.MDC;

import sog.base.commons.beans.SpringContextUtils;
import sog.base.commons.util.StringUtils;
import sog.base.oauth.data.BaseLoginUser;
import sog.base.oauth.service.LoginUserService;
import sog.base.service.data.entity.BaseEntity;
import sog.base.service.data.entity.BaseIDEntity;
import sog.base.service.data.enums.YOrNEnum;
import sog.base.service.handler.BaseFieldAutoFillingHandler;

/**
 * @description 默认数据自动处理对象
 */
public class DefaultBaseFieldAutoFillingHandler implements BaseFieldAutoFillingHandler {

	/**
	 * Version given to every newly inserted BaseEntity; the update path never changes it.
	 */
	private static final Integer VERSION = 1;

	/** 当前登录用户 **/
	private BaseLoginUser baseLoginUser;

	/** 判断是否为添加 **/
	private boolean isInsert = false;

	/**
	 * @description 生成主键
	 * @return 主键ID
	 */
	protected Long getEntityId() {
		return SpringContextUtils.getBean(Snowflake.class).nextId();
	}

	/**
	 * @description 系统字段填充完成后的扩展操作
	 * @param entity BaseEntity 基础类
	 */
	protected void fillingBaseEntity(BaseEntity entity) {
	}

	/**
	 * @description 当更新数据时操作
	 * @param metaObject MetaObject 数据对象
	 */
	@Override
	public void updateFill(MetaObject metaObject) {
		Object obj = metaObject.getOriginalObject();
		if (obj != null && obj instanceof Map) {
			Map<?, ?> paramMap = (Map<?, ?>) obj;
			// On update the entity arrives inside a parameter map under the key "et"; a map
			// without a BaseIDEntity there is left untouched.
			if (!(paramMap.get("et") instanceof BaseIDEntity)) {
				return;
			}
			// 初始化数据
			init();
			BaseIDEntity baseIdEntity = BaseIDEntity.class.cast(paramMap.get("et"));
			this.isInsert = false;
			fillingBaseEntity(baseIdEntity);
		}
	}

	/**
	 * @description 当新添数据时操作
	 * @param metaObject MetaObject 数据对象
	 */
	@Override
	public void insertFill(MetaObject metaObject) {
		if (!(metaObject.getOriginalObject() instanceof BaseIDEntity)) {
			return;
		}
		// 初始化数据
		init();
		// 新添操作时填充数据
		BaseIDEntity baseIdEntity = BaseIDEntity.class.cast(metaObject.getOriginalObject());
		this.isInsert = true;
		// Only a blank ID is replaced by a Snowflake ID, so an ID already set by the caller is
		// kept.
		if (StringUtils.isBlank(baseIdEntity.getEntityId())) {
			baseIdEntity.setEntityId(getEntityId());
		}
		fillingBaseEntity(baseIdEntity);
	}

	/**
	 * @description 填充系统字段数据
	 * @param baseIdEntity BaseIDEntity 对象
	 */
	private void fillingBaseEntity(BaseIDEntity baseIdEntity) {
		// Entities that are only BaseIDEntity get no audit fields, though on insert they still
		// receive an ID.
		if (baseIdEntity instanceof BaseEntity) {
			BaseEntity baseEntity = BaseEntity.class.cast(baseIdEntity);
			// 新添或更新操作时填充数据
			if (StringUtils.isBlank(baseEntity.getValidFlag())) {
				baseEntity.setValidFlag(YOrNEnum.Y_1.getValue());
			}
			if (StringUtils.isBlank(baseEntity.getExtData())) {
				baseEntity.setExtData("{}");
			}
			baseEntity.setUpdateTime(LocalDateTime.now());
			baseEntity.setUpdateUid(getCurrentUid());
			baseEntity.setUpdateUname(baseLoginUser == null ? null : baseLoginUser.getRealName());
			// 新添操作时填充数据
			if (isInsert) {
				// On insert the creator ID is always overwritten, while creation time and creator
				// name are only filled when empty.
				baseEntity.setCreateUid(getCurrentUid());
				baseEntity.setUpdateVersion(VERSION);
				if (baseEntity.getCreateTime() == null) {
					baseEntity.setCreateTime(LocalDateTime.now());
				}
				if (StringUtils.isBlank(baseEntity.getCreateUname())) {
					baseEntity.setCreateUname(baseLoginUser == null ? null : baseLoginUser.getRealName());
				}
			}
			baseEntity.setUpdateServiceNo(MDC.get("traceId"));
			// The argument's static type is BaseEntity, so this resolves to the protected hook
			// overload rather than back to this method.
			fillingBaseEntity(baseEntity);
		}
	}

	/**
	 * @description 初始化当前登录用户信息
	 */
	private void init() {
		LoginUserService loginUserService = SpringContextUtils.getBean(LoginUserService.class);
		this.baseLoginUser = loginUserService.getLoginUser();
	}

	/**
	 * @description 获取当前登录用户的ID
	 * @return String 返回当前登录用户的ID
	 */
	private String getCurrentUid() {
		// With no login user, or a user whose ID is blank, the ID falls back to "999999".
		if (this.baseLoginUser != null) {
			if (StringUtils.isBlank(this.baseLoginUser.getUserId())) {
				return "999999";
			}
			return this.baseLoginUser.getUserId();
		} else {
			return "999999";
		}
	}
}
