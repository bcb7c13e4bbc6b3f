/*
 * MyBatis-Plus injected method that adds a getJsonData select to a mapper, reading named keys out
 * of a JSON column of the entity's table. The column comes from a ${column} parameter at run time.
 */
package sog.base.service.handler.mybatisplus;

import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.metadata.TableInfo;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;

import sog.base.commons.util.StringUtils;

/**
 * <p>
 * 从指定 JSON 列中按字段提取数据的查询方法
 * </p>
 *
 */
public class GetJsonDataMethod extends AbstractMethod {

    @Override
    public MappedStatement injectMappedStatement(Class<?> mapperClass, Class<?> modelClass, TableInfo tableInfo) {
        String sql = createSql("${column}", tableInfo);
        SqlSource sqlSource = languageDriver.createSqlSource(configuration, sql, null);
        return this.addSelectMappedStatementForTable(mapperClass, "getJsonData", sqlSource, tableInfo);
    }



    /**
     * 生成按 ew.sqlSelect 中各字段从 JSON 列提取值的查询语句
     *
     * @param column JSON 列名，为空时使用 ext_data
     * @param tableInfo 表信息
     * @return sql
     */
    protected String createSql(String column, TableInfo tableInfo) {
        column =StringUtils.isBlank(column)?"ext_data":column;
        StringBuffer sql = new StringBuffer();
        sql.append("<script> ");
        sql.append(" SELECT");
        // Each comma-separated name in the wrapper's sqlSelect becomes one output column. With
        // ext_data and "name,age" it selects REPLACE(JSON_EXTRACT(ext_data,'$.name'),'"','') AS
        // 'name', and the same for age. ${} splices text straight into the SQL, and REPLACE strips
        // the double quotes that JSON_EXTRACT keeps around strings.
        sql.append("  <foreach collection=\"ew.sqlSelect.split(',')\" item=\"field\" separator=\",\"> ");
        sql.append("        REPLACE (");
        sql.append("          JSON_EXTRACT ("+column+", '$.${field}'),");
        sql.append("           '\"',''");
        sql.append("         ) AS '${field}'");
        sql.append("  </foreach>");
        sql.append(" FROM "+tableInfo.getTableName());
        sql.append(" WHERE ${ew.sqlSegment}");
        sql.append("</script>");
        return sql.toString();
    }
}
