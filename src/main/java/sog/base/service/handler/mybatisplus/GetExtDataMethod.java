/*
 * Registers a getExtData select on the mapper it is injected into. It reuses the parent's
 * JSON-extraction SQL, but the column is fixed to ext_data instead of coming from a column
 * parameter.
 */
package sog.base.service.handler.mybatisplus;

import com.baomidou.mybatisplus.core.metadata.TableInfo;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;

/**
 * <p>
 * 从 ext_data 列中按字段提取 JSON 数据的查询方法
 * </p>
 *
 */
public class GetExtDataMethod extends GetJsonDataMethod {
    public GetExtDataMethod() {
	}

	@Override
    public MappedStatement injectMappedStatement(Class<?> mapperClass, Class<?> modelClass, TableInfo tableInfo) {
        String sql = createSql("ext_data", tableInfo);
        SqlSource sqlSource = languageDriver.createSqlSource(configuration, sql, null);
        return this.addSelectMappedStatementForTable(mapperClass, "getExtData", sqlSource, tableInfo);
    }


}
