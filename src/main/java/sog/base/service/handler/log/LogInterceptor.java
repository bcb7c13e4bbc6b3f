/*
 * Around advice, ordered first, for methods that carry LogAspect. It tags the logging MDC with the
 * Class.method being called, runs the method, and passes a successful call to the optional
 * ILogRecordService. When that service is absent it writes debug start and end lines instead; the
 * end line shows the elapsed seconds and the result as JSON cut to 2000 characters.
 */
package sog.base.service.handler.log;

import cn.hutool.core.date.StopWatch;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.google.common.base.Throwables;

import java.lang.reflect.Method;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE)
@Slf4j(topic = "sog.access.log")
public class LogInterceptor {

	/**
	 * Optional bean: when it is absent the field stays null and the debug-logging branches run
	 * instead.
	 */
	@Autowired(required = false)
	private ILogRecordService recordLogMessageImpl;

	@Around("@annotation(LogAspect)")
	public Object interceptor(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
		StopWatch stopwatch = new StopWatch();
		stopwatch.start("LogInterceptor");
		MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
		Method method = signature.getMethod();
		Object[] args = proceedingJoinPoint.getArgs();
		Date beginDate = new Date();
		Object result = null;
		try {
			MDC.put("method", StrUtil.format("{}.{}",method.getDeclaringClass().getSimpleName(),method.getName()));
			if (log.isDebugEnabled() && ObjectUtil.isEmpty(recordLogMessageImpl)) {
				log.debug("开始处理请求[{}] \n\t参数: {}", method,args);
			} 
			result = proceedingJoinPoint.proceed();
			
			try {
				if (ObjectUtil.isNotEmpty(recordLogMessageImpl)) {
					// A null result is passed as the string "void". Failures while recording are
					// logged and swallowed, so the caller still gets its result.
					recordLogMessageImpl.recordLogMessage(beginDate,method, args, ObjectUtil.defaultIfNull(result, "void"));
				}
			} catch (Exception e) {
				log.error("记录接口[{}.{}]日志异常", method.getDeclaringClass().getSimpleName(), method.getName(), e);
			}
			
		} catch (Exception e) {
			// Only Exception is caught here; it is logged with its root cause message and rethrown
			// unchanged.
			log.error("调用接口[{}.{}]异常：{}", method.getDeclaringClass().getSimpleName(),method.getName(),Throwables.getRootCause(e).getMessage(),e);
			throw e;
		} finally {
			// Errors in this block, such as from converting the result to JSON, are ignored so
			// that logging cannot replace the method's outcome.
			try {
				stopwatch.stop();
				if (log.isDebugEnabled() && ObjectUtil.isEmpty(recordLogMessageImpl)) {
					log.debug("结束处理请求[{}] \n\t结果：{} \n\t耗时: {}s", method,StrUtil.sub(JSONUtil.toJsonStr(ObjectUtil.defaultIfNull(result,  "void")), 0,2000),stopwatch.getTotalTimeSeconds());
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

}
