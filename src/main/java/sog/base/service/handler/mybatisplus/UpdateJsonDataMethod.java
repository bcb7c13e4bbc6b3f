/*
 * Injects an updateJsonData mapper method that sets keys inside a JSON column with MySQL JSON_SET.
 * createSql emits a MyBatis script whose foreach over ew.updateMap builds one JSON_SET assignment
 * per entry, joined by commas, followed by the wrapper's WHERE segment. Subclasses reuse createSql
 * with a fixed column name.
 */
package sog.base.service.handler.mybatisplus;

import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.metadata.TableInfo;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;

import sog.base.commons.util.StringUtils;

public class UpdateJsonDataMethod extends AbstractMethod {

    @Override
    public MappedStatement injectMappedStatement(Class<?> mapperClass, Class<?> modelClass, TableInfo tableInfo) {
        // ${column} is substituted as raw text at run time from a parameter named column, so the
        // caller picks the JSON column.
        String sql = createSql("${column}", tableInfo);
        SqlSource sqlSource = languageDriver.createSqlSource(configuration, sql, null);
        return addUpdateMappedStatement(mapperClass, modelClass, "updateJsonData", sqlSource);
    }

    protected String createSql(String columnName, TableInfo tableInfo) {
        columnName = StringUtils.isBlank(columnName) ? "ext_data" : columnName;
        StringBuffer sql = new StringBuffer();
        sql.append("<script> ");
        sql.append(" UPDATE " + tableInfo.getTableName()).append("  SET");
        sql.append("  <foreach collection=\"ew.updateMap\" index=\"key\" item=\"val\" separator=\",\">");
        // Each value is cast to CHAR and stored as a JSON string; for key age and value 5 the path
        // is $.age and the stored value is "5".
        sql.append("     " + columnName + " = JSON_SET(" + columnName + ",CONCAT('$.',#{key}),CAST(#{val} AS CHAR))");
        sql.append("  </foreach>");

        // The conditions come only from the wrapper's sqlSegment, so an empty condition set leaves
        // a bare WHERE.
        sql.append(" WHERE ${ew.sqlSegment}");
        sql.append("</script>");
        return sql.toString();
    }
}
