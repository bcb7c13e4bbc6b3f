/*
 * Rewrites MyBatis UPDATE statements at StatementHandler.prepare, but only for mapped entities
 * whose direct superclass is BaseEntity. intercept parses the bound SQL with Druid's MySQL parser
 * and strips any create_uid, create_uname and create_time assignments. It then sets the update_*
 * columns to server-side values and writes the new SQL and the pruned parameter list back into the
 * BoundSql. The per-thread parameter list is filled before the removal helpers run, since they
 * delete entries from it by position. If anything throws, the original SQL and mappings are put
 * back and the statement runs unchanged.
 */
package sog.base.service.handler.mybatisplus;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.baomidou.mybatisplus.core.toolkit.PluginUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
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
 * 在sql执行预处理时，对update语句进行拦截修改替换：
 * 将update_version,update_time,update_uid,update_uname,update_service_no,update_opr_desc替换为默认值，
 * 并移除create_uid,create_uname,create_time
 */

@Intercepts({@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class})})
@Slf4j
public class UpdateBaseColumnInterceptor extends AbstractInterceptor implements Interceptor {
  // update语句的参数映射列表，拦截器为多个线程共用，按线程保存
  private final ThreadLocal<List<ParameterMapping>> parameterMappings = new ThreadLocal<>();

  @Override
  public Object intercept(Invocation invocation) throws Throwable {
    // realTarget unwraps plugin proxies so that the MetaObject paths below reach the real
    // handler's delegate and its BoundSql.
    StatementHandler statementHandler = PluginUtils.realTarget(invocation.getTarget());
    MetaObject metaObject = SystemMetaObject.forObject(statementHandler);
    BoundSql boundSql = (BoundSql) metaObject.getValue("delegate.boundSql");
    String originSql = boundSql.getSql();
    // Both originals are kept so the catch block can restore them if a later step has already
    // rewritten the BoundSql.
    List<ParameterMapping> originParameterMappings = boundSql.getParameterMappings();
    try {
      MySqlStatementParser parser = new MySqlStatementParser(boundSql.getSql());

      List<SQLStatement> statementList = parser.parseStatementList();

      // Only the first parsed statement is inspected; an empty list throws here and is handled by
      // the catch block like any other error.
      SQLStatement stmt = statementList.get(0);
      if (!(stmt instanceof SQLUpdateStatement)) {
        return invocation.proceed();
      }
      MySqlUpdateStatement updateStatement =
        MySqlUpdateStatement.class.cast(stmt);
      MappedStatement mappedStatement =
        (MappedStatement) metaObject.getValue("delegate.mappedStatement");
      Class entityClass = getBaseEntityClass(mappedStatement);
      if (entityClass == null || entityClass.getSuperclass() == null) {
        return invocation.proceed();
      }
      //只特殊处理表继承于BaseEntity的表
      if (entityClass.getSuperclass() == BaseEntity.class) {
        // 有可能是多表，禁止使用多表update
        if (!(updateStatement.getTableSource() instanceof SQLExprTableSource)) {
          // This is caught by the catch below like any other exception, so it is logged and the
          // original statement still runs.
          throw new SQLException("禁止使用多表update,请拆分");
        }
        // A statement whose printed form ends with ';' is only logged and runs unmodified.
        if (updateStatement.toString().endsWith(";")) {
          log.error("禁止使用<foreach>update </foreach>的操作,请修改");
          return invocation.proceed();
        }
        // A copy is taken so the removals never touch originParameterMappings, which the catch
        // block may need to restore.
        parameterMappings.set(new ArrayList<>(boundSql.getParameterMappings()));
        // Removal runs before addOrReplaceBaseColumn, so a client-supplied create_* placeholder is
        // gone before update placeholders are counted.
        removeBaseColumn(updateStatement);
        addOrReplaceBaseColumn(mappedStatement, updateStatement);
        metaObject.setValue("delegate.boundSql.sql", updateStatement.toString());
        metaObject.setValue("delegate.boundSql.parameterMappings", parameterMappings.get());
        parameterMappings.remove();
      }
      return invocation.proceed();
    } catch (Exception e) {
      // 有异常，记录错误日志，将原数据update返回，保证数据更改的实时性
      log.error("更新基础字段异常", e);
      log.error("执行原始SQL：{}", originSql);
      metaObject.setValue("delegate.boundSql.sql", originSql);
      metaObject.setValue("delegate.boundSql.parameterMappings", originParameterMappings);
      return invocation.proceed();
    }
  }

  /**
   * 移除不能更新的创建字段（create_uid,create_uname,create_time）
   */
  private void removeBaseColumn(SQLUpdateStatement updateStatement) {
    // Each mapping is removed before its set item, because getSqlVariantRefIndex counts
    // placeholders in the current list; for SET name=?, create_uid=?, x=? create_uid is
    // placeholder 1, so mapping 1 is dropped, then item 1.
    List<SQLUpdateSetItem> sqlUpdateSetItemList = updateStatement.getItems();
    int createUidIndex = getIndex(sqlUpdateSetItemList, "create_uid");
    if (createUidIndex >= 0) {
      removeParameterMapping(sqlUpdateSetItemList, "create_uid");
      sqlUpdateSetItemList.remove(createUidIndex);
    }
    int createUnameIndex = getIndex(sqlUpdateSetItemList, "create_uname");
    if (createUnameIndex >= 0) {
      removeParameterMapping(sqlUpdateSetItemList, "create_uname");
      sqlUpdateSetItemList.remove(createUnameIndex);
    }
    int createTimeIndex = getIndex(sqlUpdateSetItemList, "create_time");
    if (createTimeIndex >= 0) {
      removeParameterMapping(sqlUpdateSetItemList, "create_time");
      sqlUpdateSetItemList.remove(createTimeIndex);
    }
  }

  // This relies on the SET placeholders being the first parameter mappings in order, which holds
  // because SET precedes WHERE in an UPDATE.
  private void removeParameterMapping(List<SQLUpdateSetItem> sqlUpdateSetItemList, String column) {
    // 同时要从参数列表中移除
    int sqlVariantRefIndex = getSqlVariantRefIndex(sqlUpdateSetItemList, column);
    if (sqlVariantRefIndex >= 0 && parameterMappings.get() != null && parameterMappings.get().size() > 0) {
      parameterMappings.get().remove(sqlVariantRefIndex);
    }
  }

  private void addOrReplaceBaseColumn(
    MappedStatement mappedStatement, SQLUpdateStatement updateStatement) {
    LoginUserService loginUserService =
      SpringContextUtils.getBean(LoginUserService.class);
    // A null login user throws on the first getter below, which sends intercept to its catch block
    // and the original SQL.
    BaseLoginUser baseLoginUser = loginUserService.getLoginUser();
    List<SQLUpdateSetItem> sqlUpdateSetItemList = updateStatement.getItems();
    // update_version=IFNULL(update_version,0)+1
    SQLExpr methodParam1 = new SQLIdentifierExpr("update_version");
    SQLExpr methodParam2 = new SQLIntegerExpr(0);
    // Builds IFNULL(update_version,0)+1, so a NULL version becomes 1 and a version of 4 becomes 5.
    SQLExpr left = new SQLMethodInvokeExpr("IFNULL", null, new SQLExpr[]{methodParam1, methodParam2});
    SQLExpr right = new SQLIntegerExpr(1);
    SQLBinaryOpExpr newUpdateVersion =
      new SQLBinaryOpExpr(left, SQLBinaryOperator.Add, right);
    addOrReplaceBaseColumn(sqlUpdateSetItemList, "update_version", newUpdateVersion);
    // update_time
    SQLExpr newUpdateTimeValue =
      new SQLMethodInvokeExpr("now");
    addOrReplaceBaseColumn(sqlUpdateSetItemList, "update_time", newUpdateTimeValue);
    // update_uid
    SQLExpr newUpdateUidValue =
      new SQLCharExpr(
        StringUtils.isBlank(baseLoginUser.getUserId())
          ? "999999"
          : baseLoginUser.getUserId());
    // A blank user id is replaced by the fixed string shown, so update_uid is always written.
    addOrReplaceBaseColumn(sqlUpdateSetItemList, "update_uid", newUpdateUidValue);
    // When the real name is blank, any update_uname the caller supplied is left as it was, with
    // its placeholder.
    if (StringUtils.isNotBlank(baseLoginUser.getRealName())) {
      // update_uname
      SQLExpr newUpdateUnameValue = new SQLCharExpr(baseLoginUser.getRealName());
      addOrReplaceBaseColumn(sqlUpdateSetItemList, "update_uname", newUpdateUnameValue);
    }
    //update_service_no
    if (StringUtils.isNotBlank(MDC.get("traceId"))) {
      // The value is the traceId stored in the MDC by the current thread; with no traceId,
      // update_service_no is not touched.
      SQLExpr newUpdateServiceNoValue = new SQLCharExpr(MDC.get("traceId"));
      addOrReplaceBaseColumn(sqlUpdateSetItemList, "update_service_no", newUpdateServiceNoValue);
    }
    // update_opr_desc
    // 从MDC中获取服务方法名
    SQLExpr newUpdateOprDescValue;
    String serviceMethod = MDC.get("update_opr_desc");
    if (StringUtils.isNotBlank(serviceMethod)) {
      // For a service method "OrderService.pay" and statement id "OrderMapper.updateById", this
      // gives "OrderService.pay>>OrderMapper.updateById".
      newUpdateOprDescValue = new SQLCharExpr(serviceMethod + ">>" + mappedStatement.getId());
    } else {
      newUpdateOprDescValue = new SQLCharExpr(mappedStatement.getId());
    }


    addOrReplaceBaseColumn(sqlUpdateSetItemList, "update_opr_desc", newUpdateOprDescValue);
  }

  // Replaces the value of an existing set item in place, keeping its position, or appends a new
  // item when the column is absent.
  private void addOrReplaceBaseColumn(
    List<SQLUpdateSetItem> sqlUpdateSetItemList,
    String column,
    SQLExpr newSqlUpdateSetItemValue) {
    SQLUpdateSetItem newSqlUpdateSetItem = new SQLUpdateSetItem();
    newSqlUpdateSetItem.setColumn(new SQLIdentifierExpr(column));
    newSqlUpdateSetItem.setValue(newSqlUpdateSetItemValue);

    int index = getIndex(sqlUpdateSetItemList, column);
    if (index >= 0) {
      // 同时要从参数列表中移除
      removeParameterMapping(sqlUpdateSetItemList, column);
      SQLUpdateSetItem updateSetItem = sqlUpdateSetItemList.get(index);
      updateSetItem.setValue(newSqlUpdateSetItemValue);
    } else {
      // 字段不存在则追加
      sqlUpdateSetItemList.add(newSqlUpdateSetItem);
    }
  }

  // Compares the printed column text ignoring case, so a table-qualified column such as
  // t.create_uid does not match.
  private int getIndex(List<SQLUpdateSetItem> updateItems, String column) {
    int size = updateItems.size();
    for (int index = 0; index < size; index++) {
      SQLUpdateSetItem item = updateItems.get(index);
      if (column.toUpperCase().equals(item.getColumn().toString().toUpperCase())) {
        return index;
      }
    }
    return -1;
  }

  // Returns the 0-based position of the column's placeholder among the placeholder values only;
  // for SET a=1, b=?, create_time=? b is 0 and create_time is 1, and a is not counted.
  private int getSqlVariantRefIndex(List<SQLUpdateSetItem> updateItems, String column) {
    int index = -1;
    for (SQLUpdateSetItem sqlUpdateSetItem : updateItems) {
      SQLExpr value = sqlUpdateSetItem.getValue();
      if (value instanceof SQLVariantRefExpr) {
        SQLVariantRefExpr item = SQLVariantRefExpr.class.cast(value);
        SQLObject parent = item.getParent();
        // The counter advances for every placeholder before the column check, so the returned
        // value is that placeholder's own position.
        index++;
        if (parent != null) {
          if (parent instanceof SQLUpdateSetItem) {
            SQLUpdateSetItem parentSqlUpdateSetItem = SQLUpdateSetItem.class.cast(parent);
            if (column.toUpperCase().equals(parentSqlUpdateSetItem.getColumn().toString().toUpperCase())) {
              return index;
            }
          }
        }
      }
    }
    return -1;
  }

  private List<SQLVariantRefExpr> getSqlVariantRefList(List<SQLUpdateSetItem> updateItems) {
    List<SQLVariantRefExpr> sqlVariantRefExprList = new ArrayList<>();
    for (SQLUpdateSetItem sqlUpdateSetItem : updateItems) {
      SQLExpr value = sqlUpdateSetItem.getValue();
      if (value instanceof SQLVariantRefExpr) {
        SQLVariantRefExpr item = SQLVariantRefExpr.class.cast(value);
        sqlVariantRefExprList.add(item);
      }
    }
    return sqlVariantRefExprList;
  }

  @Override
  public Object plugin(Object target) {
    // Plugin.wrap proxies only targets that match the @Intercepts signature, so only
    // StatementHandler.prepare reaches intercept.
    return Plugin.wrap(target, this);
  }

  @Override
  public void setProperties(Properties properties) {
  }

}
