/*
 * Base class for Spring MVC controllers that gives subclasses the current servlet request and
 * response, bean validation that reports a failure as a result object instead of an exception, and
 * request binding rules. Spring calls the @InitBinder method before binding, so String, Date and
 * Timestamp parameters of subclass handlers pass through its editors.
 */
package sog.base.service.controller;

import java.beans.PropertyEditorSupport;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.HtmlUtils;

import sog.base.commons.ResultData;
import sog.base.validation.util.BeanValidatorUtils;

@Slf4j
public abstract class AbstractController {
    /**
     * Injected validator that beanValidate passes to BeanValidatorUtils.
     */
    @Autowired
    protected Validator validator;

    /**
     * 取得请求
     */
    protected HttpServletRequest getRequest() {
        // Reads the request bound to the current thread by Spring; on a thread with no bound
        // request the attributes are null and this call fails.
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
                .getRequest();
    }

    /**
     * 取得响应
     */
    protected HttpServletResponse getResponse() {
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
                .getResponse();
    }

    /**
     * Returns success when no constraint is violated, or a failure carrying one "property:
     * message" string when any are.
     */
    protected ResultData beanValidate(Object object, Class<?>... groups) {
        try {
            BeanValidatorUtils.validate(validator, object, groups);
        } catch (ConstraintViolationException ex) {
            List<String> list = BeanValidatorUtils.extractPropertyAndMessageAsList(ex, ": ");
            StringBuffer buffer = new StringBuffer();
            for (String message : list) {
                buffer.append(message).append("; ");
            }
            // Only the first extracted violation message is reported, so a caller sees one problem
            // per call.
            return ResultData.fail(list.get(0));
        }
        return ResultData.success();
    }

    /**
     * 初始化数据绑定
     * 1. 将所有传递进来的String进行HTML编码，防止XSS攻击 2. 将字符串转换为Date和Timestamp类型
     */
    @InitBinder
    protected void initBinder(WebDataBinder binder) {
        // String类型转换，将所有传递进来的String进行HTML编码，防止XSS攻击
        binder.registerCustomEditor(String.class, new PropertyEditorSupport() {
            @Override
            public void setAsText(String text) {
                // Trims before escaping, so " <b> " binds as "&lt;b&gt;", and null stays null.
                setValue(text == null ? null : HtmlUtils.htmlEscape(text.trim()));
            }
        });

        // Date类型转换
        binder.registerCustomEditor(Date.class, new PropertyEditorSupport() {
            @Override
            public void setAsText(String text) {
                // Parses ISO-8601 text; text in any other form throws and the binding fails.
                Date date = DateTime.parse(text).toDate();
                setValue(date);
            }
        });

        // sql timestamp 类型转换
        binder.registerCustomEditor(Timestamp.class, new PropertyEditorSupport() {
            @Override
            public void setAsText(String text) {
                // Seconds are required and the text is read in the JVM default time zone.
                DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                DateTime dateTime = format.parseDateTime(text);
                setValue(new Timestamp(dateTime.getMillis()));
            }
        });

    }
}
