/*
 * Rewrites MySQL INSERT statements just before MyBatis prepares them, so that mappers whose entity
 * directly extends BaseEntity get audit columns filled by the server. The SQL is parsed with Druid
 * into a syntax tree, any audit columns the caller supplied are removed along with their values
 * and parameter mappings, then server values are appended (IDs, now(), flags, version, login user,
 * trace ID, operation description). The rebuilt SQL and trimmed parameter list are written back
 * into the BoundSql before proceeding. Removal must run before appending so no column appears
 * twice and parameter positions still line up with the remaining placeholders. Other statements
 * pass through untouched, and any unexpected failure restores the original SQL.
 */
package sog.base.service.handler.mybatisplus;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.StrUtil;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlInsertStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.slf4j.MDC;

import sog.base.commons.beans.SpringContextUtils;
import sog.base.commons.util.StringUtils;
import sog.base.oauth.data.BaseLoginUser;
import sog.base.oauth.service.LoginUserService;
import sog.base.service.data.entity.BaseEntity;

/**
 * StatementHandler.prepare builds the JDBC statement from the BoundSql, so changes made to its SQL
 * here still take effect.
 */
@Intercepts({@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}),})
@Slf4j
public class InsertBaseColumnInterceptor extends AbstractInterceptor implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // realTarget unwraps plugin proxies so the MetaObject reaches the routing handler, whose
        // delegate field holds the BoundSql and MappedStatement read below.
        StatementHandler statementHandler = PluginUtils.realTarget(invocation.getTarget());
        MetaObject metaObject = SystemMetaObject.forObject(statementHandler);

        // targetSql
        BoundSql boundSql = (BoundSql) metaObject.getValue("delegate.boundSql");
        // The original SQL and mapping list are kept so the catch block can restore them.
        String originSql = boundSql.getSql();
        List<ParameterMapping> originParameterMappings = boundSql.getParameterMappings();
        try {
            MySqlStatementParser parser = new MySqlStatementParser(boundSql.getSql());
            // 使用SQL解析器解析SQL为AST(抽象语法树)
            List<SQLStatement> statementList = parser.parseStatementList();
            // 暂时不考虑一条SQL编写多个语句的情況,直接取第一行
            SQLStatement stmt = statementList.get(0);
            // Only the first parsed statement is checked; anything other than an INSERT runs as
            // written.
            if (!(stmt instanceof SQLInsertStatement)) {
                return invocation.proceed();
            }
            MySqlInsertStatement insertStatement = MySqlInsertStatement.class.cast(stmt);
            // 获取当前mapper ID[即将执行的sql语句ID]
            MappedStatement mappedStatement = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
            // A mapper class that cannot be loaded throws here and lands in the generic catch, so
            // the original SQL runs.
            Class entityClass = getBaseEntityClass(mappedStatement);
            if (entityClass == null || entityClass.getSuperclass() == null) {
                return invocation.proceed();
            }
            // 实体是否有基础字段
            if (entityClass.getSuperclass() == BaseEntity.class) {
                // Without an explicit column list the positions of audit columns are unknown, so
                // such inserts are refused.
                if (insertStatement.getColumns() == null || insertStatement.getColumns().size() <= 0) {
                    throw new SQLException("禁止使用insert into 表名 values(值1,值2,...)语法，请指定列");
                }
                // Copying keeps the original list intact for the restore path, since removal edits
                // this list in place.
                List<ParameterMapping> parameterMappings = new ArrayList<>(boundSql.getParameterMappings());
                // A rendered INSERT ending in ';' is refused with the message naming per-row
                // foreach statements.
                if (insertStatement.toString().endsWith(";")) {
                    throw new SQLException("禁止使用<foreach> insert into 表名 values(值)</foreach>，请使用insert into 表名 values <foreach>(值)</foreach>");
                }
                // Caller-supplied audit columns go first, then server values are appended, so each
                // audit column appears once.
                removeBaseColumns(insertStatement, parameterMappings);
                appendBaseColumns(mappedStatement, insertStatement);
                String sql = insertStatement.toString();
                metaObject.setValue("delegate.boundSql.sql", sql);
                // The trimmed mappings must replace the old list, or removed placeholders would
                // still be bound and shift every later parameter.
                metaObject.setValue("delegate.boundSql.parameterMappings", parameterMappings);
            }
            return invocation.proceed();
        } catch (SQLException e) {
            // 禁止的insert语法不执行
            throw e;
        } catch (Exception e) {
            // 插入基础字段异常默认不处理
            log.error("插入基础字段异常", e);

            // 设置成原始的SQL语句及参数,保证不影响正常业务
            log.error("执行原始SQL：{}", originSql);
            // Restoring both values means the statement runs as the mapper wrote it even if part
            // of the rewrite was already applied.
            metaObject.setValue("delegate.boundSql.sql", originSql);
            metaObject.setValue("delegate.boundSql.parameterMappings", originParameterMappings);
            return invocation.proceed();
        }
    }

    // Strips audit columns so appendBaseColumns can supply them. create_uname and create_uid are
    // removed only when the login user has a name or ID, matching the conditions for appending
    // them, so caller values survive when there is no user. entity_id is never removed here; a
    // supplied one is kept.
    private void removeBaseColumns(SQLInsertStatement insertStatement, List<ParameterMapping> parameterMappings) {
        BaseLoginUser baseLoginUser = getLoginUser();
        removeBaseColumn(insertStatement, "create_time", parameterMappings);

        if (StringUtils.isNotBlank(baseLoginUser.getRealName())) {
            removeBaseColumn(insertStatement, "create_uname", parameterMappings);
        }
        if (StringUtils.isNotBlank(baseLoginUser.getUserId())) {
            removeBaseColumn(insertStatement, "create_uid", parameterMappings);
        }
        removeBaseColumn(insertStatement, "valid_flag", parameterMappings);
        removeBaseColumn(insertStatement, "update_service_no", parameterMappings);
        removeBaseColumn(insertStatement, "update_opr_desc", parameterMappings);
        removeBaseColumn(insertStatement, "update_uid", parameterMappings);
        removeBaseColumn(insertStatement, "update_uname", parameterMappings);
        removeBaseColumn(insertStatement, "update_time", parameterMappings);
        removeBaseColumn(insertStatement, "update_version", parameterMappings);
    }


    // Matching ignores case and also accepts a back-quoted name, so `ENTITY_ID` matches entity_id;
    // non-identifier column expressions are skipped.
    private boolean isExists(SQLInsertStatement insertStatement, String column) {
        List<SQLExpr> columnList = insertStatement.getColumns();
        for (SQLExpr temp : columnList) {
            if (temp instanceof SQLIdentifierExpr) {
                SQLIdentifierExpr columnExpr = SQLIdentifierExpr.class.cast(temp);
                if (Objects.equals(column.toUpperCase(), columnExpr.getName().toUpperCase())) {
                    return true;
                }
                // 带反引号的列名
                if (Objects.equals(StrUtil.format("`{}`", column).toUpperCase(), columnExpr.getName().toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    // For INSERT ... SELECT the select list of the query block is collected so each appended
    // column also gets a select item; for INSERT ... VALUES the list is a fresh one nothing reads.
    private void appendBaseColumns(MappedStatement mappedStatement, SQLInsertStatement insertStatement) {

        BaseLoginUser baseLoginUser = getLoginUser();
        // 判断当前INSERT语句是否是INSERT ... SELECT/INSERT ... VALUES
        SQLSelect query = insertStatement.getQuery();
        List<SQLSelectItem> selectItemList = new ArrayList<SQLSelectItem>();
        if (query != null) {
            SQLSelectQuery selectQuery = query.getQuery();
            if (selectQuery instanceof MySqlSelectQueryBlock) {
                MySqlSelectQueryBlock selectQueryBlock = MySqlSelectQueryBlock.class.cast(selectQuery);
                selectItemList = selectQueryBlock.getSelectList();
            }
        }
        // A caller-supplied entity_id is kept. For VALUES inserts appendBaseColumn replaces this
        // value with a fresh Snowflake ID per row, while a SELECT insert gets uuid_short()
        // evaluated by the database per inserted row.
        if (!isExists(insertStatement, "entity_id")) {
            //设置值，INSERT ... SELECT可能插入多行，由数据库为每行生成不同的ID
            SQLExpr entity_idValue = query != null ? new SQLMethodInvokeExpr("uuid_short")
                    : new SQLNumberExpr(SpringContextUtils.getBean(Snowflake.class).nextId());
            appendBaseColumn(insertStatement, "entity_id", entity_idValue, selectItemList);
        }

        // now() is sent as a function call, so the timestamp comes from the database clock.
        SQLExpr create_timeValue = new SQLMethodInvokeExpr("now");
        appendBaseColumn(insertStatement, "create_time", create_timeValue, selectItemList);
        SQLExpr valid_flagValue = new SQLCharExpr("1");
        appendBaseColumn(insertStatement, "valid_flag", valid_flagValue, selectItemList);
        SQLExpr update_versionValue = new SQLIntegerExpr(1);
        appendBaseColumn(insertStatement, "update_version", update_versionValue, selectItemList);
        // create_uid is appended only when the login user has an ID, mirroring the removal
        // condition.
        if (StringUtils.isNotBlank(baseLoginUser.getUserId())) {
            SQLExpr create_uidValue = new SQLCharExpr(StringUtils.isBlank(baseLoginUser.getUserId()) ? "999999" : baseLoginUser.getUserId());
            appendBaseColumn(insertStatement, "create_uid", create_uidValue, selectItemList);
        }
        if (StringUtils.isNotBlank(baseLoginUser.getRealName())) {
            SQLExpr create_unameValue = new SQLCharExpr(baseLoginUser.getRealName());
            appendBaseColumn(insertStatement, "create_uname", create_unameValue, selectItemList);
        }
        // The MDC trace ID of the current thread is stored as update_service_no when present.
        if (StringUtils.isNotBlank(MDC.get("traceId"))) {
            SQLExpr update_service_noValue = new SQLCharExpr(MDC.get("traceId"));
            appendBaseColumn(insertStatement, "update_service_no", update_service_noValue, selectItemList);
        }
        // The operation description is always appended, falling back to the statement ID alone.
        appendBaseColumn(insertStatement, "update_opr_desc", getUpdateOprDesc(mappedStatement), selectItemList);

    }

    // Relies on each row value being one placeholder, with mappings laid out row by row. Example:
    // columns (a, create_time, b), two rows, mappings [a1,t1,b1,a2,t2,b2], index 1, columnCount 3:
    // row 1 removes position 4 (t2), then row 0 removes position 1 (t1), leaving [a1,b1,a2,b2].
    private void removeBaseColumn(SQLInsertStatement insertStatement, String column, List<ParameterMapping> parameterMappings) {
        List<SQLExpr> columnList = insertStatement.getColumns();
        List<SQLInsertStatement.ValuesClause> valuesClauseList = insertStatement.getValuesList();
        for (int index = 0; index < columnList.size(); index++) {
            SQLExpr temp = columnList.get(index);
            if (temp instanceof SQLIdentifierExpr) {
                SQLIdentifierExpr columnExpr = SQLIdentifierExpr.class.cast(temp);
                if (Objects.equals(column.toUpperCase(), columnExpr.getName().toUpperCase())) {
                    // 多行插入时参数按行依次排列，每行占列数个参数，从最后一行起移除该列的参数
                    int columnCount = columnList.size();
                    columnList.remove(index);
                    // Going from the last row backwards keeps the positions of earlier rows valid
                    // while removing.
                    for (int row = valuesClauseList.size() - 1; row >= 0; row--) {
                        parameterMappings.remove(row * columnCount + index);
                        valuesClauseList.get(row).getValues().remove(index);
                    }
                }
            }
        }
    }

    // Adds the column and puts the same expression into every VALUES row, except entity_id, which
    // gets its own Snowflake ID per row so multi-row inserts do not share IDs. The value is also
    // added to the select list for INSERT ... SELECT.
    private void appendBaseColumn(SQLInsertStatement insertStatement, String columnName, SQLExpr value, List<SQLSelectItem> selectItemList) {
        List<SQLInsertStatement.ValuesClause> valuesClauseList = insertStatement.getValuesList();
        SQLIdentifierExpr newColumn = new SQLIdentifierExpr(columnName);
        insertStatement.addColumn(newColumn);
        for (SQLInsertStatement.ValuesClause valuesClause : valuesClauseList) {
            //设置值
            if (Objects.equals(columnName, "entity_id") || Objects.equals(StrUtil.format("`{}`", columnName).toUpperCase(), "entity_id".toUpperCase())) {
                value = new SQLNumberExpr(SpringContextUtils.getBean(Snowflake.class).nextId());
            }
            valuesClause.addValue(value);
        }
        SQLSelectItem newSelectItem = new SQLSelectItem(value);
        selectItemList.add(newSelectItem);
    }

    /**
     * 生成代理对象
     */
    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets implementing an intercepted interface, here
        // StatementHandler; other targets are returned as they are.
        return Plugin.wrap(target, this);
    }

    /**
     * 设置参数
     */
    @Override
    public void setProperties(Properties properties) {
    }

    // The user is looked up from the Spring context on every call, so removeBaseColumns and
    // appendBaseColumns each fetch it once.
    private BaseLoginUser getLoginUser() {
        LoginUserService loginUserService = SpringContextUtils.getBean(LoginUserService.class);
        return loginUserService.getLoginUser();
    }
}
