/*
 * Shared entry for the generic service API. A request body, or its absence through doGet, is
 * serialized to JSON, and the query parameters are gathered. The signature is then checked unless
 * the call is an inner service invocation or skipping is set in SogServiceProperties, and
 * ServiceMethodHandler.execute dispatches the request. The SignType header defaults to SHA1; RSA2
 * and any unknown type fail, while SHA1 compares the hex SHA-1 of the SignData content with the
 * Sign header. A failed check returns a SIGNATURE_FAILED result and does not throw.
 */
package sog.base.service.controller.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.Objects;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import sog.base.commons.ResultData;
import sog.base.commons.util.JsUtils;
import sog.base.commons.util.StringUtils;
import sog.base.service.config.properties.SogServiceProperties;
import sog.base.service.controller.AbstractController;
import sog.base.service.data.SignData;
import sog.base.service.data.enums.SignEnum;
import sog.base.service.exception.ApiServiceException;
import sog.base.service.exception.ErrorCode;
import sog.base.service.handler.ServiceMethodHandler;

/**
 * 服务基础入口抽象接口
 */
@Slf4j
public abstract class AbstractApiController extends AbstractController {

    @Resource
    private SogServiceProperties sogServiceProperties;

    /**
     * 服务请求入口
     */
    protected ResultData doService(Object data) throws ApiServiceException {
        // A body judged blank is handled exactly like a GET, so no body takes part in signing or
        // execution.
        if (StringUtils.isBlank(data)) {
            return doGet();
        }

        // Null String fields are written as "" rather than null. The same JSON text is logged,
        // signed and passed to the handler.
        String dataStr = JSON.toJSONString(data,
                SerializerFeature.WriteNullStringAsEmpty);
        log.info(dataStr);

        Map<String, String> paramMap = getReqParam();

        // Inner service calls bypass signature checking entirely, before SignData is even built.
        if (isInnerServiceInvocation()) {
            return execute(dataStr, paramMap);
        }

        SignData signData = new SignData(super.getRequest(), dataStr);

        // Short-circuits, so validateSign runs only when skipping is turned off.
        if (!isSkipSign() && !validateSign(signData)) {
            return ResultData.fail(
                    ErrorCode.SIGNATURE_FAILED.code(),
                    ErrorCode.SIGNATURE_FAILED.message());
        }

        return execute(dataStr, paramMap);
    }

    /**
     * 服务请求入口GET方式进入
     */
    protected ResultData doGet() throws ApiServiceException {
        Map<String, String> paramMap = getReqParam();

        if (isInnerServiceInvocation()) {
            return execute(null, paramMap);
        }

        SignData signData = new SignData(super.getRequest());

        if (!isSkipSign() && !validateSign(signData)) {
            return ResultData.fail(
                    ErrorCode.SIGNATURE_FAILED.code(),
                    ErrorCode.SIGNATURE_FAILED.message());
        }

        return execute(null, paramMap);
    }

    /**
     * 获取请求参数Map
     */
    private Map<String, String> getReqParam() {
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        // A LinkedHashMap keeps the parameter order of the enumeration.
        Enumeration enumeration = super.getRequest().getParameterNames();
        while (enumeration.hasMoreElements()) {
            String name = enumeration.nextElement().toString();
            // getParameter gives only the first value of a parameter that has several values.
            paramMap.put(name, super.getRequest().getParameter(name));
        }
        return paramMap;
    }

    /**
     * 执行服务
     */
    private ResultData execute(Object reqBodyData,
                               Map<String, String> paramMap) throws ApiServiceException {
        try {
            return ServiceMethodHandler.execute(reqBodyData, paramMap);
        } catch (ApiServiceException apiEx) {
            throw apiEx;
        }
    }

    /**
     * 校验签名
     *
     * @param signData 签名参数
     */
    protected boolean validateSign(SignData signData) {
        String signContent = signData.getSignContent();
        // RSA2 方式暂不支持，直接校验失败
        if (Objects.equal(SignEnum.RSA2.getValue(), getSignType())) {
            log.info(">>>>>>签名字符串：signContent={}", signContent);
            return false;
        }

        // sha1方式校验签名
        if (Objects.equal(SignEnum.SHA1.getValue(), getSignType())) {
            // sign code in header
            String encrSign = JsUtils.hex_sha1(signContent);
            // A missing Sign header gives null, so equals returns false and the check fails.
            if (!encrSign.equals(getSign())) {
                log.info(">>>>>>签名字符串：signContent={}", signContent);
                return false;
            }
            return true;
        }

        // Any other SignType value, including an empty header, fails the check.
        return false;
    }

    /**
     * 跳过校验标志
     *
     * @return true 跳过校验 false 不跳过校验
     */
    protected boolean isSkipSign() {
        return sogServiceProperties.isSkipSign();
    }

    private String getSign() {
        return super.getRequest().getHeader("Sign");
    }

    /**
     * 是否是内部服务相互调用
     */
    private boolean isInnerServiceInvocation() {
        return ServiceMethodHandler.isInnerServiceInvocation();
    }

    /**
     * 获取服务签名类型
     */
    private String getSignType() {
        String signType = super.getRequest().getHeader("SignType");
        // Only an absent header defaults to SHA1; an empty value is kept as it is and so falls
        // through to failure.
        return signType == null ? SignEnum.SHA1.getValue() : signType;
    }

}
