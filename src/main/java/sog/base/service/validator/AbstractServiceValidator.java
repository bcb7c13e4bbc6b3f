/*
 * Shared type rules for service validators, parallel to the mapper rules but without the
 * null-package and IPage shortcuts. isReqValidRule accepts JDK and void types and classes whose
 * direct superclass is PageQueryReq or BaseResp; isRespValidRule accepts JDK and void types,
 * PageInfo and direct BaseResp subclasses. What to do on a false result is left to the caller.
 */
package sog.base.service.validator;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;

import lombok.extern.slf4j.Slf4j;

import sog.base.commons.util.BaseTypeUtils;
import sog.base.service.data.dto.BaseReq;
import sog.base.service.data.dto.BaseResp;
import sog.base.service.data.dto.PageInfo;
import sog.base.service.data.dto.PageQueryReq;

@Slf4j
public abstract class AbstractServiceValidator {
    protected final String BASE_REQ = BaseReq.class.getName();
    protected final String PAGE_QUERY_REQ = PageQueryReq.class.getName();
    protected final String PAGE_INFO = PageInfo.class.getName();
    protected final String REQ_SUFFIX = "Req";
    protected final String REQ_PACKAGE_NAME = "data.dto.req";

    protected final String RESP_SUFFIX = "Resp";
    protected final String BASE_RESP = BaseResp.class.getName();


    protected final String RESP_PACKAGE_NAME = "data.dto.resp";

    protected boolean isReqValidRule(Class parameterClass){
        //如果是java自带类型，不验证
        if (parameterClass.getName().startsWith("java.") || BaseTypeUtils.isVoid(parameterClass)) {
            return true;
        }
        Class parameterClassSuperclass = parameterClass.getSuperclass();
        // Interfaces, and primitives not caught above, have no superclass and are rejected.
        if(parameterClassSuperclass == null){
            return false;
        }
        //PageQueryReq是分页查询请求对象，排除对它的检查
        if(PAGE_QUERY_REQ.equals(parameterClassSuperclass.getName())){
            return true;
        }

        // Request parameters are also accepted when they directly extend BaseResp, the same base
        // that responses use.
        if(BASE_RESP.equals(parameterClassSuperclass.getName())){
            return true;
        }
        return false;
    }

    protected boolean isRespValidRule(Method method){
        Class returnClass = method.getReturnType();
        //如果是java自带类型，不验证
        if(returnClass.getName().startsWith("java.") || BaseTypeUtils.isVoid(returnClass)){
            return true;
        }

        if(PAGE_INFO.equals(returnClass.getName())) {
            Type returnType = method.getGenericReturnType();
            if (returnType instanceof ParameterizedType) {
                ParameterizedType tType = ParameterizedType.class.cast(returnType);
                Type[] actualTypeArguments = tType.getActualTypeArguments();
                // Unlike the mapper rule, a PageInfo whose single type argument is not a Class
                // directly extending BaseResp fails here with a RuntimeException; PageInfo<String>
                // is rejected since String's superclass is Object. A raw PageInfo return type
                // skips this check and is accepted.
                if (actualTypeArguments != null && actualTypeArguments.length != 1
                        || !(actualTypeArguments[0] instanceof Class) || ((Class) actualTypeArguments[0]).getSuperclass() == null
                        || !((Class) actualTypeArguments[0]).getSuperclass().getName().equals(BASE_RESP)) {
                    String msg = MessageFormat.format("Service:{0},方法:{1} 的返回实体PageInfo的泛型必须继承{2}", method.getDeclaringClass().getName(),
                            method.getName(), BASE_RESP);
                    log.error(msg);
                    throw new RuntimeException(msg);
                }
            }
            return true;
        }
        Class returnClassSuperclass = returnClass.getSuperclass();
        if(returnClassSuperclass == null){
            return false;
        }
        if(BASE_RESP.equals(returnClassSuperclass.getName())){
            return true;
        }
        return false;
    }
}
