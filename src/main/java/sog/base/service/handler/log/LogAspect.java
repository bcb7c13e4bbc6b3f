/*
 * Runtime method annotation that LogInterceptor matches in order to wrap calls. Its attributes
 * carry the recording mode (HTTP by default, or LOCAL), module and option labels, and a flag for
 * sending notifications.
 */
package sog.base.service.handler.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
@Inherited
public @interface LogAspect {

	/**
	 * 日志记录方式
	 * 默认为HTTP
	 */
	public LogOptType logOptType() default LogOptType.HTTP;

	/** 操作模块 */
	public String module() default "";

	/** 操作选项 */
	public String option() default "";
	
	/** 是否发送消息 */
	public boolean isSendNotifications()  default true;

	public enum LogOptType {
		HTTP,LOCAL
	}
}
