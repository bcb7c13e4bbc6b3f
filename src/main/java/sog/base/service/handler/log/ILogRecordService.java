/*
 * Defines the contract for the service that LogInterceptor calls after an annotated method
 * succeeds, so that the call gets recorded. The shared constants give implementations a SpEL
 * parser and a parameter-name discoverer for evaluating expressions against the method's
 * arguments.
 */
package sog.base.service.handler.log;

import java.lang.reflect.Method;
import java.util.Date;

import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public interface ILogRecordService {
	
	static final ExpressionParser PARSER = new SpelExpressionParser();
	static final LocalVariableTableParameterNameDiscoverer DISCOVERER = new LocalVariableTableParameterNameDiscoverer();

	public void recordLogMessage(Date beginTime, Method method, Object[] args,Object result);
		
	
	/**
	 * 解析表达式获取参数值
	 */
	public String parse(String spEl, Method method, Object[] args);
}
