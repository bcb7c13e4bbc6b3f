/*
 * Adds audit columns to MyBatis UPDATE statements just before JDBC prepares them. intercept reads
 * the bound SQL through a MetaObject and parses it with Druid's MySQL parser. It then resolves the
 * mapper's entity class with extractEntityClass. Only single-table updates whose entity directly
 * extends BaseEntity are rewritten: appendBaseColumn and appendUpdateOprDesc grow the parsed SET
 * list in place, and convertSql renders the statement back to text. Any exception on that path
 * puts the original SQL back and runs it.
 */
package sog.base.service.handler.mybatisplus;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLQueryExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.baomidou.mybatisplus.core.toolkit.ArrayUtils;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import sog.base.commons.beans.SpringContextUtils;
import sog.base.commons.util.StringUtils;
import sog.base.oauth.data.BaseLoginUser;
import sog.base.oauth.service.LoginUserService;
import sog.base.service.data.entity.BaseEntity;

/**
 * Only StatementHandler.prepare(Connection, Integer) is intercepted, so the SQL text is changed
 * before the JDBC statement is built from it.
 */
@SuppressWarnings({"unchecked"})
@Intercepts(
        @Signature(
                type = StatementHandler.class,
                method = "prepare",
                args = {Connection.class, Integer.class}
        )
)
public class UpdateBaseColumnInterceptorDeprecated implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(UpdateBaseColumnInterceptorDeprecated.class);

    @SuppressWarnings("rawtypes")
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // realTarget unwraps plugin proxies so that the "delegate.*" property paths below resolve
        // on the real handler.
        StatementHandler statementHandler = PluginUtils.realTarget(invocation.getTarget());
        MetaObject metaObject = SystemMetaObject.forObject(statementHandler);
        BoundSql boundSql = (BoundSql) metaObject.getValue("delegate.boundSql");
        // Kept so the catch block can restore the exact text MyBatis produced.
        String originSql = boundSql.getSql();
        try {
            // 向sql中添加必需的更新字段
            MySqlStatementParser parser = new MySqlStatementParser(boundSql.getSql());
            List<SQLStatement> statementList = parser.parseStatementList();
            // Only the first parsed statement decides whether the SQL is rewritten; several
            // statements run as written.
            SQLStatement stmt = statementList.get(0);
            // Statements other than UPDATE, such as SELECT or INSERT, are executed unchanged.
            if (!(stmt instanceof SQLUpdateStatement)) {
                return invocation.proceed();
            }
            MySqlUpdateStatement updateStatement = MySqlUpdateStatement.class.cast(stmt);
            // 获取映射语句
            MappedStatement mappedStatement = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
            // 获取Mapper类名
            String mapperClassName = mappedStatement.getId().substring(0, mappedStatement.getId().lastIndexOf("."));
            // Class.forName fails when the id prefix is not a loadable class, and that exception
            // lands in the catch block, which runs the original SQL.
            Class<?> entityClass = extractEntityClass(Class.forName(mapperClassName));
            if (entityClass == null || entityClass.getSuperclass() == null) {
                // 未指定实体类或实体类没有基类,直接返回原始sql
                return invocation.proceed();
            }
            // The comparison is exact, so an entity that inherits BaseEntity through an
            // intermediate class is not rewritten.
            if (entityClass.getSuperclass() == BaseEntity.class) {
                if (!(updateStatement.getTableSource() instanceof SQLExprTableSource)) {
                    // This exception is caught by the catch block below, which logs it and
                    // executes the original SQL.
                    throw new SQLException("禁止使用多表update,请拆分");
                }
                // 多条update语句时只重建第一条会丢失其余语句，执行原始SQL
                if (statementList.size() > 1) {
                    log.error("禁止使用<foreach>update </foreach>的操作,请修改");
                    return invocation.proceed();
                }
                // Both calls add items to the parsed SET list before convertSql reads it. The
                // added values are literals rather than '?' placeholders, so the order of the
                // existing parameter bindings still matches the new text.
                appendBaseColumn(updateStatement);// 追加基础字段
                appendUpdateOprDesc(updateStatement, mappedStatement);// 追加操作描述
                metaObject.setValue("delegate.boundSql.sql", this.convertSql(updateStatement));
            }
            return invocation.proceed();
        } catch (Exception e) {
            log.error("更新基础字段异常", e);
            log.error("执行原始SQL");
            metaObject.setValue("delegate.boundSql.sql", originSql);
            return invocation.proceed();
        }
    }

    // Only the table, SET, WHERE, ORDER BY and LIMIT parts are written, so any other part of the
    // parsed statement does not appear in the output.
    private String convertSql(MySqlUpdateStatement updateStatement) {
        StringBuilder sql = new StringBuilder();
        String tableSource = getTableSource(updateStatement);
        sql.append(" update ").append(tableSource);

        // set
        StringBuilder setSql = new StringBuilder();
        setSql.append(" set ");
        updateStatement.getItems().stream().forEach(item -> {
            setSql.append(item.getColumn().toString()).append(" = ");
            // A subquery value is wrapped in parentheses so it stays a single scalar expression
            // inside SET.
            if (item.getValue() instanceof SQLQueryExpr) {
                setSql.append("(").append(item.getValue().toString()).append(")");
            } else {
                setSql.append(item.getValue().toString());
            }
            setSql.append(",");
        });

        // The SET list is never empty here, because appendUpdateOprDesc always adds an item, so
        // deleting the trailing comma is always valid.
        sql.append(setSql.deleteCharAt(setSql.length() - 1));

        // where
        SQLExpr where = updateStatement.getWhere();
        StringBuilder whereSql = new StringBuilder();

        if (where != null) {
            // A top-level IN condition is rendered by hand, e.g. "id IN (?, ?)" becomes " where id
            // in (?,?)".
            if (where instanceof SQLInListExpr) {
                SQLInListExpr sqlInListExpr = SQLInListExpr.class.cast(where);
                // The cast requires the left side to be a plain column name. Any other expression
                // throws, and the caller then falls back to the original SQL.
                SQLIdentifierExpr sqlIdentifierExpr = (SQLIdentifierExpr) sqlInListExpr.getExpr();
                String name = sqlIdentifierExpr.getName();
                whereSql.append(" where ").append(name).append(sqlInListExpr.isNot() ? " not in (" : " in (");
                List<SQLExpr> targetList = sqlInListExpr.getTargetList();
                for (SQLExpr target : targetList) {
                    whereSql.append(target.toString()).append(",");
                }
                // With an empty target list there is no trailing comma, and the output becomes "in
                // ()".
                if (whereSql.toString().endsWith(",")) whereSql.deleteCharAt(whereSql.length() - 1);
                whereSql.append(")");
            } else {
                whereSql.append(" where ").append(where.toString());
            }
            sql.append(whereSql);
        }

        // order by
        StringBuilder orderBySql = new StringBuilder();
        if (updateStatement.getOrderBy() != null) {
            orderBySql.append(" order by ");
            updateStatement.getOrderBy().getItems().forEach(item -> {
                orderBySql.append(item.getExpr().toString());
                if (item.getType() != null) {
                    // Writes the direction keyword, ASC or DESC, only when one was given.
                    orderBySql.append(" ").append(item.getType().name);
                }
                orderBySql.append(",");
            });
            sql.append(orderBySql.deleteCharAt(orderBySql.length() - 1));
        }

        // limit
        if (updateStatement.getLimit() != null) {
            // Only the row count is written. An offset in the LIMIT clause is not included.
            sql.append(" limit ").append(updateStatement.getLimit().getRowCount().toString());
        }
        return sql.toString();
    }

    /**
     * 追加基础字段
     */
    private void appendBaseColumn(SQLUpdateStatement updateStatement) {
        // The current user is looked up from the Spring context on every rewrite.
        LoginUserService loginUserService = SpringContextUtils.getBean(LoginUserService.class);
        BaseLoginUser baseLoginUser = loginUserService.getLoginUser();
        List<SQLUpdateSetItem> updateItems = updateStatement.getItems();
        // 修改版本号:每次记录更新时，+1递增
        if (!isExists(updateItems, "update_version")) {
            SQLUpdateSetItem updateSetItem = new SQLUpdateSetItem();
            updateSetItem.setColumn(new SQLIdentifierExpr("update_version"));
            SQLExpr methodParam1 = new SQLIdentifierExpr("update_version");
            SQLExpr methodParam2 = new SQLIntegerExpr(0);
            // IFNULL(update_version, 0) + 1 makes a NULL version become 1 and, for example,
            // version 4 become 5.
            SQLExpr left = new SQLMethodInvokeExpr("IFNULL", null, new SQLExpr[]{methodParam1, methodParam2});
            SQLExpr right = new SQLIntegerExpr(1);
            SQLBinaryOpExpr value = new SQLBinaryOpExpr(left, SQLBinaryOperator.Add, right);
            updateSetItem.setValue(value);
            updateItems.add(updateSetItem);
        }
        // 修改时间:每次更新记录时，自动将服务器当前时间更新到该字段
        if (!isExists(updateItems, "update_time")) {
            SQLUpdateSetItem updateSetItem = new SQLUpdateSetItem();
            updateSetItem.setColumn(new SQLIdentifierExpr("update_time"));
            SQLExpr value = new SQLMethodInvokeExpr("now");
            updateSetItem.setValue(value);
            updateItems.add(updateSetItem);
        }
        // 修改用户ID:每次更新记录时，将当前操作人的uid更新到该字段
        if (!isExists(updateItems, "update_uid")) {
            SQLUpdateSetItem updateSetItem = new SQLUpdateSetItem();
            updateSetItem.setColumn(new SQLIdentifierExpr("update_uid"));
            // A blank user id is replaced by a fixed fallback id.
            SQLExpr value = new SQLCharExpr(StringUtils.isBlank(baseLoginUser.getUserId()) ? "999999" : baseLoginUser.getUserId());
            updateSetItem.setValue(value);
            updateItems.add(updateSetItem);
        }
        // 修改人名:每次更新记录时，将当前操作人的姓名更新到该字段
        if (!isExists(updateItems, "update_uname")) {
            SQLUpdateSetItem updateSetItem = new SQLUpdateSetItem();
            updateSetItem.setColumn(new SQLIdentifierExpr("update_uname"));
            SQLExpr value = new SQLCharExpr(baseLoginUser.getRealName());
            updateSetItem.setValue(value);
            updateItems.add(updateSetItem);
        }

        // 操作批号:取MDC中的traceId值
        if (!isExists(updateItems, "update_service_no")) {
            SQLUpdateSetItem updateSetItem = new SQLUpdateSetItem();
            updateSetItem.setColumn(new SQLIdentifierExpr("update_service_no"));
            // The value comes from the "traceId" MDC key of the current thread.
            SQLExpr value = new SQLCharExpr(MDC.get("traceId"));
            updateSetItem.setValue(value);
            updateItems.add(updateSetItem);
        }
    }


    // Returns the table text followed by its alias when one exists, e.g. "t_order o".
    private String getTableSource(SQLUpdateStatement updateStatement) {
        StringBuffer table = new StringBuffer();
        SQLTableSource tableSource = updateStatement.getTableSource();
        table.append(updateStatement.getTableSource().toString());
        if (StringUtils.isNotBlank(tableSource.getAlias())) {
            table.append(" ").append(tableSource.getAlias());
        }
        return table.toString();
    }

    private boolean isExists(List<SQLUpdateSetItem> updateItems, String column) {
        for (SQLUpdateSetItem item : updateItems) {
            // Matching ignores case, so "UPDATE_TIME" counts as update_time. The whole column text
            // is compared, so a qualified "o.update_time" does not match.
            if (column.toUpperCase().equals(item.getColumn().toString().toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 追加操作描述(方便排查问题)
     * @param updateStatement 更新语句
     * @param mappedStatement 映射语句
     */
    protected void appendUpdateOprDesc(MySqlUpdateStatement updateStatement, MappedStatement mappedStatement) {
        // This item is added without an existence check, unlike the columns in appendBaseColumn.
        String serviceMethod = MDC.get("update_opr_desc");
        SQLUpdateSetItem updateSetItem = new SQLUpdateSetItem();
        updateSetItem.setColumn(new SQLIdentifierExpr("update_opr_desc"));
        SQLExpr methodName;
        if (StringUtils.isNotBlank(serviceMethod)) {
            // For example, MDC value "OrderService.pay" and id "a.OrderMapper.updateById" give
            // "OrderService.pay>>a.OrderMapper.updateById".
            methodName = new SQLCharExpr(serviceMethod + ">>" + mappedStatement.getId());
        } else {
            methodName = new SQLCharExpr(mappedStatement.getId());
        }
        updateSetItem.setValue(methodName);
        updateStatement.getItems().add(updateSetItem);
    }


    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies the target only when it matches the @Signature type; other targets
        // are returned as they are.
        return Plugin.wrap(target, this);
    }

    // No configuration properties are read.
    @Override
    public void setProperties(Properties properties) {

    }

    /**
     * 反射获取需要处理的Class
     *
     * @param mapperClass Mapper接口
     */
    protected Class<?> extractEntityClass(Class<?> mapperClass) {
        // Only the interfaces the mapper declares directly are inspected, for example UserMapper
        // extends BaseMapper<User> yields User.
        Type[] interfaceTypes = mapperClass.getGenericInterfaces();
        ParameterizedType target = null;
        for (Type type : interfaceTypes) {
            if (type instanceof ParameterizedType) {
                Type[] typeArray = ((ParameterizedType) type).getActualTypeArguments();
                if (ArrayUtils.isNotEmpty(typeArray)) {
                    for (Type t : typeArray) {
                        // Only the first type argument is examined. If it is a type variable or
                        // wildcard, target stays null and the method returns null.
                        if (t instanceof TypeVariable || t instanceof WildcardType) {
                            break;
                        } else {
                            target = (ParameterizedType) type;
                            break;
                        }
                    }
                }
                // The first parameterized interface ends the search whether or not it matched, so
                // later interfaces are never examined.
                break;
            }
        }
        // The cast assumes the first argument is a plain class. A parameterized argument such as
        // List<X> throws here, and intercept then falls back to the original SQL.
        return target == null ? null : (Class<?>) target.getActualTypeArguments()[0];
    }
}
