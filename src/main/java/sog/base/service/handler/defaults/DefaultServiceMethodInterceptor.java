/*
 * Around advice for every public method of AbstractCrudService and its subclasses that logs the
 * call and validates its arguments. It first makes sure MDC holds a traceId. It then proceeds
 * untouched when no request is bound to the thread or the method has no ApiOperation in
 * ServiceMethodCache. Otherwise it gathers request, user and parameter data, logs the start,
 * validates the arguments and runs the method. Finally it logs either the elapsed time or the
 * error, rethrowing the error.
 */
package sog.base.service.handler.defaults;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSON;

import io.swagger.annotations.ApiOperation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.MDC;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import sog.base.commons.util.StringUtils;
import sog.base.oauth.data.BaseLoginUser;
import sog.base.oauth.service.LoginUserService;
import sog.base.service.handler.ServiceMethodCache;
import sog.base.service.handler.ServiceMethodHandler;
import sog.base.service.handler.ServiceMethodParameterHandler;
import sog.base.service.validator.RequestParameterLegalValidator;

@Slf4j
@Aspect
public class DefaultServiceMethodInterceptor {

	/**
	 * Injected bean validator, handed to RequestParameterLegalValidator for the argument checks.
	 */
	@Resource
	private Validator validator;

	@Resource
	private LoginUserService loginUserService;

	public DefaultServiceMethodInterceptor() {
		log.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + getClass().getSimpleName()
				+ "创建成功<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	@Pointcut("execution(public * sog.base.service.service.AbstractCrudService+.*(..))")
	public void pointcut() {
	}

	@Around(value = "pointcut()")
	public Object excute(ProceedingJoinPoint point) throws Throwable {
		// 添加流水号
		if (StrUtil.isBlank(MDC.get("traceId"))) {
			// The traceId is set before any early return, so even calls outside a web request get
			// one; DefaultBaseFieldAutoFillingHandler copies it into updateServiceNo.
			MDC.put("traceId", SpringUtil.getBean(Snowflake.class).nextIdStr());
		}
		// 获取请求信息
		RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
		if (requestAttributes == null) {
			return point.proceed();
		}
		// 获取切面方法全名
		MethodSignature signature = (MethodSignature) point.getSignature();
		Method method = signature.getMethod();
		String methodName = method.getName();
		// The key is the declaring type name plus the method name, so overloads of one method
		// share a cache entry.
		String key = signature.getDeclaringTypeName() + "." + methodName;
		ApiOperation apiOperation = ServiceMethodCache.apiOperationCache.get(key);
		if (apiOperation == null) {
			return point.proceed();
		}
		// 声明HttpServletRequest
		long beginTime = System.currentTimeMillis();
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
				.getRequest();
		// 获取交易流水号
		if (StrUtil.isNotBlank(request.getHeader("traceId"))) {
			// A traceId request header replaces the generated one for the rest of the call.
			MDC.put("traceId", request.getHeader("traceId"));
		}
		String transactionNo = MDC.get("traceId");
		String className = signature.getDeclaringTypeName();
		String url = request.getRequestURL().toString();
		String reqMethod = request.getMethod();
		String uri = request.getRequestURI();
		MDC.put("update_opr_desc", className + "." + methodName);
		BaseLoginUser loginUser = loginUserService.getLoginUser();
		// getLoginUser must not return null here, since its user name is read directly; a blank
		// name is logged as "匿名".
		String username = StringUtils.isBlank(loginUser.getUserName()) ? "匿名" : loginUser.getUserName();
		String module = null;
		if (apiOperation != null) {
			module = apiOperation.value();
		}
		// 获取参数及参数名
		Object[] args = point.getArgs();
		// paramNames needs at least one entry per argument; each argument is stored as its JSON
		// string, and a repeated name keeps only the last one.
		String[] paramNames = ServiceMethodParameterHandler.getMethodParamNames(ServiceMethodHandler.getReqURI(),
				method);
		int i = 0;
		// 参数内容获取保存
		Map<String, Object> paramMap = new HashMap<>();
		for (Object arg : args) {
			paramMap.put(paramNames[i++], JSON.toJSONString(arg));
		}
		log.info("<请求开始> 交易号：{}, 用户: {}, 功能：{}, 类名：{} 方法：{}(), URI: {}, METHOD: {}, URL: {}, 参数: {}", transactionNo,
				username, module, className, methodName, uri, reqMethod, url, paramMap);
		try {
			// 参数格式校验
			RequestParameterLegalValidator requestParameterValidator = new RequestParameterLegalValidator(point.getThis(),
					method, paramNames);
			// Validation runs before proceed, so invalid arguments stop the call and reach the
			// catch block, which logs and rethrows them.
			requestParameterValidator.validate(validator, args);
			// 本方法执行
			Object result = point.proceed();
			Long costMs = (System.currentTimeMillis() - beginTime);
			log.info("<请求结束> 交易号：{}, 用户: {}, 功能：{}, 类名：{} 方法：{}(), URI: {}, METHOD: {}, URL: {}, 耗时: {}ms ", transactionNo,
					username, module, className, methodName, uri, reqMethod, url, costMs);
			return result;
		} catch (Exception e) {
			// 出现错误后的后续处理
			Long costMs = (System.currentTimeMillis() - beginTime);
			// Only Exception is caught; other Throwables from the method pass through without this
			// error log.
			log.error("<请求出错> 交易号：{}, 用户: {}, 功能：{}, 类名：{} 方法：{}(), URI: {}, METHOD: {}, URL: {}, 耗时: {}ms",
					transactionNo, username, module, className, methodName, uri, reqMethod, url, costMs, e);
			// 将异常抛出
			throw e;
		}
	}

}
