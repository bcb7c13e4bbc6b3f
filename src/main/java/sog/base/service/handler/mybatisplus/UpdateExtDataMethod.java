/*
 * Registers an updateExtData mapper method. Its SQL comes from the parent's createSql with the
 * column fixed to ext_data, so each wrapper updateMap entry is written as a key inside that JSON
 * column.
 */
package sog.base.service.handler.mybatisplus;

import com.baomidou.mybatisplus.core.metadata.TableInfo;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;

/**
 *  自定义公共方法，更新ext_data中的Json数据
 */
@SuppressWarnings("squid:S1192")
public class UpdateExtDataMethod extends UpdateJsonDataMethod {
    @Override
    public MappedStatement injectMappedStatement(Class<?> mapperClass, Class<?> modelClass, TableInfo tableInfo) {
        String sql = createSql("ext_data", tableInfo);
        SqlSource sqlSource = languageDriver.createSqlSource(configuration, sql, null);
        return addUpdateMappedStatement(mapperClass, modelClass, "updateExtData", sqlSource);
    }


}
