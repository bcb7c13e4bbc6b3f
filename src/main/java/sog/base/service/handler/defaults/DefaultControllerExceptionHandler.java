/*
 * Turns exceptions thrown by controllers into ResultData responses. Spring MVC's own exceptions go
 * through handleExceptionInternal, which keeps their HTTP status. Every other exception reaches
 * the private handler, which delegates to the overridable handlerException. That method tests the
 * exception and its root cause from ExceptionUtils in a fixed order, and the first kind that
 * matches decides the code and message.
 */
package sog.base.service.handler.defaults;

import java.util.List;

import javax.validation.ConstraintViolationException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

import sog.base.commons.ResultData;
import sog.base.commons.util.ExceptionUtils;
import sog.base.commons.util.StringUtils;
import sog.base.service.data.dto.BaseResp;
import sog.base.service.exception.ApiServiceException;
import sog.base.service.exception.BusinessException;
import sog.base.service.exception.CustomApiServiceException;
import sog.base.service.exception.ErrorCode;
import sog.base.validation.util.BeanValidatorUtils;

/**
 * @description 全局异常处理器
 */
@Slf4j
@ControllerAdvice
public class DefaultControllerExceptionHandler extends ResponseEntityExceptionHandler {

	public DefaultControllerExceptionHandler() {
		super();
	}

	@Override
	protected ResponseEntity<Object> handleExceptionInternal(Exception ex, Object body, HttpHeaders headers,
			HttpStatus status, WebRequest request) {
		if (ex instanceof HttpMessageNotReadableException) {
			// Only the text before the first colon is kept, e.g. "JSON parse error: Unexpected
			// character" becomes "JSON parse error".
			return new ResponseEntity<>(ResultData.build(status.toString(), ex.getMessage().split(":")[0]), status);
		}
		return new ResponseEntity<>(ResultData.build(status.toString(), ExceptionUtils.getOriginalExMsg(ex)), status);
	}

	@ExceptionHandler(value = Exception.class)
	@ResponseBody
	private ResultData handler(Exception ex) {
		return handlerException(ex);
	}

	protected ResultData handlerException(Exception ex) {
		// 参数校验异常
		if (ex instanceof ConstraintViolationException) {
			ConstraintViolationException violationException = ConstraintViolationException.class.cast(ex);
			List<String> list = BeanValidatorUtils.extractPropertyAndMessageAsList(violationException, ": ");
			// Only the first property-message pair is returned, with property and message joined
			// by ": ".
			return ResultData.build("PARAMETER_IS_ILLEGAL", list.get(0));
		}
		// 自定义API异常处理
		Throwable finalThrowable = ExceptionUtils.getOriginalEx(ex);
		// Matched only against ex itself, not its root cause, and answered through
		// ResultData.success with the error title, code and message carried in a BaseResp body.
		if (ex instanceof CustomApiServiceException) {
			CustomApiServiceException apiEx = CustomApiServiceException.class.cast(ex);
			BaseResp resp = new BaseResp();
			resp.setServiceTitle(apiEx.getErrorTitle());
			resp.setServiceCode(apiEx.getErrorCode());
			resp.setServiceMsg(apiEx.getErrorMsg());
			return ResultData.success(resp);
		} else if (ex instanceof ApiServiceException || finalThrowable instanceof ApiServiceException) {
			ApiServiceException apiEx = ApiServiceException.class
					.cast(ex instanceof ApiServiceException ? ex : finalThrowable);
			if (StringUtils.isNotBlank(apiEx.getErrorCode())) {
				return ResultData.build(apiEx.getErrorCode(), apiEx.getErrorMsg());
			}
			return ResultData.error(ExceptionUtils.getOriginalExMsg(finalThrowable));
		}
		// 空指针错误处理
		if (finalThrowable instanceof NullPointerException) {
			ex.printStackTrace();
			return ResultData.build(ErrorCode.DATA_ERROR.code(), ErrorCode.DATA_ERROR.message());
		}
		// 自定义异常抛出内容
		if (finalThrowable instanceof BusinessException) {
			BusinessException businessEx = BusinessException.class.cast(finalThrowable);
			// A BusinessException with no error code falls back to SERVICE_BUSY's code but keeps
			// its own message.
			return ResultData.build(businessEx.getErrorCode() == null ? ErrorCode.SERVICE_BUSY.code()
					: businessEx.getErrorCode(), businessEx.getErrorMsg());
		}
		// 非法参数异常处理
		if (finalThrowable instanceof IllegalArgumentException) {
			return ResultData.build("PARAMETER_IS_ILLEGAL", ExceptionUtils.getOriginalExMsg(finalThrowable));
		}
		// 内部错误异常处理
		ex.printStackTrace();
		log.error(ex.getMessage(), ex);
		return ResultData.fail(ErrorCode.SERVICE_BUSY.code(), ErrorCode.SERVICE_BUSY.message());
	}

}
