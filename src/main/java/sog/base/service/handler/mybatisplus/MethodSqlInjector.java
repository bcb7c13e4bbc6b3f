/*
 * Extends MyBatis-Plus's default mapper methods with four JSON-column methods, so every mapper
 * built with this injector gets the extra BaseCrudMapper statements.
 */
package sog.base.service.handler.mybatisplus;

import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.metadata.TableInfo;

import java.util.List;

/**
 * 默认注入方法之外，注入JSON列的查询和更新方法
 */
public class MethodSqlInjector extends DefaultSqlInjector {

    @Override
    public List<AbstractMethod> getMethodList(Class<?> mapperClass, TableInfo tableInfo) {
        // The default list is kept intact and extended, so standard BaseMapper methods remain
        // available.
        List<AbstractMethod> methodList = super.getMethodList(mapperClass, tableInfo);
        methodList.add(new GetJsonDataMethod());
        methodList.add(new GetExtDataMethod());
        methodList.add(new UpdateJsonDataMethod());
        methodList.add(new UpdateExtDataMethod());
        return methodList;
    }
}
