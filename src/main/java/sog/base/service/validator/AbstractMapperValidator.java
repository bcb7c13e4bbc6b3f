/*
 * Shared type rules for mapper validators: isReqValidRule judges a parameter class and
 * isRespValidRule a method's return type. Both accept JDK and void types and PageInfo, and
 * otherwise look only at the direct superclass, so a class two levels below BaseEntity is not
 * accepted. A false result is not an error here; the mapper validators take it as the cue to apply
 * their own PO base, suffix and package checks.
 */
package sog.base.service.validator;

import com.baomidou.mybatisplus.core.metadata.IPage;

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
import sog.base.service.data.entity.BaseEntity;
import sog.base.service.data.po.BasePO;

@Slf4j
public abstract class AbstractMapperValidator {
    /**
     * Full class names compared with getName() results, so matches are exact and never consider
     * interfaces or deeper ancestry.
     */
    protected final String BASE_ENTITY = BaseEntity.class.getName();
    protected final String BASE_REQ = BaseReq.class.getName();
    protected final String PAGE_INFO = PageInfo.class.getName();
    protected final String IPAGE = IPage.class.getName();
    protected final String PAGE_QUERY_REQ = PageQueryReq.class.getName();
    protected final String BASE_PO = BasePO.class.getName();
    protected final String SUFFIX = "PO";
    protected final String PACKAGE_NAME = "data.po";
    protected final String BASE_RESP = BaseResp.class.getName();

    protected boolean isReqValidRule(Class parameterClass){
        // Primitive and array classes report no package, so parameters such as int or long[] pass
        // here.
        if(parameterClass.getPackage() == null){
            return true;
        }
        //如果是java自带类型，不验证
        if (parameterClass.getName().startsWith("java.") || BaseTypeUtils.isVoid(parameterClass)) {
            return true;
        }
        // IPage is an interface and has no superclass, so it and PageInfo are accepted by exact
        // name before the superclass test.
        if(IPAGE.equals(parameterClass.getName())){
            return true;
        }
        if(PAGE_INFO.equals(parameterClass.getName())){
            return true;
        }
        Class parameterClassSuperclass = parameterClass.getSuperclass();
        // Interfaces other than IPage end here, since their superclass is null.
        if(parameterClassSuperclass == null){
            return false;
        }
        //PageQueryReq是分页查询请求对象，排除对它的检查
        if(PAGE_QUERY_REQ.equals(parameterClassSuperclass.getName())){
            return true;
        }

        if(BASE_ENTITY.equals(parameterClassSuperclass.getName())){
            return true;
        }
        return false;
    }

    protected boolean isRespValidRule(Method method){
        Class returnClass = method.getReturnType();
        if(returnClass.getPackage() == null){
            return true;
        }
        //如果是java自带类型，不验证
        if(returnClass.getName().startsWith("java.") || BaseTypeUtils.isVoid(returnClass)){
            return true;
        }

        if(PAGE_INFO.equals(returnClass.getName())) {
            Type returnType = method.getGenericReturnType();
            if (returnType instanceof ParameterizedType) {
                ParameterizedType tType = ParameterizedType.class.cast(returnType);
                Type[] actualTypeArguments = tType.getActualTypeArguments();
                // The single type argument must be a Class whose direct superclass is BaseResp;
                // PageInfo<UserResp> with UserResp extending BaseResp passes, while
                // PageInfo<Object> logs the error. Here a mismatch is only logged and PageInfo is
                // still accepted.
                if (actualTypeArguments != null && actualTypeArguments.length != 1
                        || !(actualTypeArguments[0] instanceof Class) || ((Class) actualTypeArguments[0]).getSuperclass() == null
                        || !((Class) actualTypeArguments[0]).getSuperclass().getName().equals(BASE_RESP)) {
                    String msg = MessageFormat.format("Mapper:{0},方法:{1} 的返回实体PageInfo的泛型必须继承{2}", method.getDeclaringClass().getName(),
                            method.getName(), BASE_RESP);
                    log.error(msg);
                }
            }
            return true;
        }
        Class returnClassSuperclass = returnClass.getSuperclass();
        if(returnClassSuperclass == null){
            return false;
        }
        if(BASE_ENTITY.equals(returnClassSuperclass.getName())){
            return true;
        }
        return false;
    }
}
