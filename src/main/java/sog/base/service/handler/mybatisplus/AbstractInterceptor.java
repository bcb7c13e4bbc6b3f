/*
 * Gives SQL interceptors two lookups from a MyBatis MappedStatement: the entity class named by its
 * mapper interface's generic argument, and a SQL string literal describing the operation for audit
 * columns.
 */
package sog.base.service.handler.mybatisplus;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.baomidou.mybatisplus.core.toolkit.ArrayUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

import org.apache.ibatis.mapping.MappedStatement;
import org.slf4j.MDC;

import sog.base.commons.util.StringUtils;

/**
 * <p>
 * SQL攔截器抽象
 * </p>
 */
public abstract class AbstractInterceptor {

    /**
     * The statement ID is the mapper class name, a dot, then the method name, so
     * com.x.OrderMapper.insert becomes com.x.OrderMapper; Class.forName throws if that class
     * cannot be loaded.
     */
    protected Class getBaseEntityClass(MappedStatement mappedStatement) throws Exception {
        //因为我们id是以类名+点+mapper方法名的格式的，所以需要截取获取mapper的类名
        String mapperClassName = mappedStatement.getId().substring(0, mappedStatement.getId().lastIndexOf("."));
        //通过反射拿到这个类
        return extractEntityClass(Class.forName(mapperClassName));
    }
    
    protected SQLExpr getUpdateOprDesc(MappedStatement mappedStatement) {
  	    // MDC is per thread; with OrderService.create stored, the result is
  	    // 'OrderService.create>>com.x.OrderMapper.insert', otherwise just the statement ID.
  	    String serviceMethod=MDC.get("update_opr_desc");
  	    SQLExpr update_opr_descValue;
  	    if(StringUtils.isNotBlank(serviceMethod)) {
  	    	update_opr_descValue=new SQLCharExpr(serviceMethod+">>"+mappedStatement.getId());
  	    }else {
  	    	update_opr_descValue=new SQLCharExpr(mappedStatement.getId());
  	    }
  	    return update_opr_descValue;
    }
    
    /**
     * 获取mapper 接口上的实体类
     * 例如 mapper extends BaseMapper<OrderDO> 即返回 OrderDO.class
     *
     * @param mapperClass mapper嘅class
     * @return 实体类
     */
    protected Class<?> extractEntityClass(Class<?> mapperClass) {
        Type[] types = mapperClass.getGenericInterfaces();
        ParameterizedType target = null;
        // Only the first parameterized interface and its first type argument are examined; a type
        // variable or wildcard there leaves target null, so the method returns null.
        for (Type type : types) {
            if (type instanceof ParameterizedType) {
                Type[] typeArray = ((ParameterizedType) type).getActualTypeArguments();
                if (ArrayUtils.isNotEmpty(typeArray)) {
                    for (Type t : typeArray) {
                        if (t instanceof TypeVariable || t instanceof WildcardType) {
                            break;
                        } else {
                            target = (ParameterizedType) type;
                            break;
                        }
                    }
                }
                break;
            }
        }
        return target == null ? null : (Class<?>) target.getActualTypeArguments()[0];
    }

}
