/*
 * Base configuration whose subclasses inherit the MyBatis-Plus beans: a custom SQL injector, a
 * MySQL pagination interceptor capped at 10000 rows, a block-attack interceptor outside
 * production, and a Snowflake id generator. mybatisPlusInterceptor assembles the inner
 * interceptors, pagination first. The Snowflake worker and datacenter ids are derived from the
 * first non-loopback host address.
 */
package sog.base.service.config;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.injector.ISqlInjector;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.BlockAttackInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.util.Objects;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;

import sog.base.apollo.client.enums.EnvEnum;
import sog.base.service.condition.NonProEnvCondition;
import sog.base.service.handler.mybatisplus.MethodSqlInjector;

/**
 * mybatis的配置
 *
 */
@Slf4j
public abstract class AbstractMyBatisConfiguration {
  /**
   * Supplies MethodSqlInjector as the ISqlInjector bean for MyBatis-Plus.
   */
  @Bean
  protected ISqlInjector methodSqlInjector(){
    return new MethodSqlInjector();
  }

  /**
   * 分页拦截器
   *
   * @return paginationInnerInterceptor
   */
  @Bean
  protected PaginationInnerInterceptor paginationInterceptor() {
    // MYSQL picks the dialect for paged SQL; with the cap below, a requested page size of 50000 is
    // cut to 10000.
    PaginationInnerInterceptor paginationInterceptor = new PaginationInnerInterceptor(DbType.MYSQL);
    // 单页最大条数限制
    paginationInterceptor.setMaxLimit(10000L);
    return paginationInterceptor;
  }

  /**
   * 非生产环境的 sql 防护拦截器
   */
  @Bean
  @Conditional(NonProEnvCondition.class)
  protected BlockAttackInnerInterceptor sqlExplainInterceptor(){
    BlockAttackInnerInterceptor sqlExplainInterceptor = new BlockAttackInnerInterceptor();
    Properties properties = new Properties();
    properties.setProperty("stopProceed","false");
    sqlExplainInterceptor.setProperties(properties);
    return sqlExplainInterceptor;
  }

  /**
   * mybatis-plus 拦截器，非生产环境额外加入 sql 防护拦截器
   *
   * @return mybatisPlusInterceptor
   */
  @Bean
  public MybatisPlusInterceptor mybatisPlusInterceptor() {
    MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
    interceptor.addInnerInterceptor(paginationInterceptor());
    // Reads projectEnv through Hutool's static SpringUtil, so its application context must already
    // be set; any value not converting to PRO or PROD, null included, adds the block-attack
    // interceptor.
    String env =
            SpringUtil.getApplicationContext().getEnvironment().getProperty("projectEnv");
    if (!Objects.equals(EnvEnum.convert(env), EnvEnum.PRO) && !Objects.equals(EnvEnum.convert(env), EnvEnum.PROD)) {
      interceptor.addInnerInterceptor(sqlExplainInterceptor());
    }
    return interceptor;
  }

  /**
   * 获取_id获取snowflake雪花算法
   */
  @Bean
  @ConditionalOnMissingBean
  public Snowflake snowflake() {
    // InetUtils comes from the Spring context; the host it finds supplies the address both ids are
    // computed from.
    InetUtils inetUtils = SpringUtil.getBean(InetUtils.class);
    InetUtils.HostInfo hostInfo = inetUtils.findFirstNonLoopbackHostInfo();
    // The datacenter id comes first because getWorkId passes it to IdUtil.getWorkerId when no host
    // was found.
    long datacenterId = getDataCenterId(hostInfo);
    long workerId = getWorkId(hostInfo, datacenterId);
    log.info("Create Twitter's snowflake algorithm generator - workerId：{} ，datacenterId：{} ，getHostInfo：{}", workerId, datacenterId, JSONUtil.toJsonStr(hostInfo));
    return IdUtil.getSnowflake(workerId, datacenterId);
  }

  /**
   * Sums the code points of the IP string and keeps the remainder by 32, e.g. a total of 380 gives
   * 380 % 32 = 28. A missing host uses Hutool's getWorkerId with max 31; an exception is logged
   * and a random value is used.
   */
  private static Long getWorkId(InetUtils.HostInfo hostInfo, long datacenterId){
    try {
      if (ObjectUtil.isEmpty(hostInfo)) {
        return IdUtil.getWorkerId(datacenterId,31L);
      }
      int[] ints = StringUtils.toCodePoints(hostInfo.getIpAddress());
      int sums = 0;
      for (int b : ints) {
        sums += b;
      }
      return Long.valueOf(sums % 32);
    } catch (Exception e) {
      log.error("Create Twitter's snowflake algorithm generator get workerId fail：{}", e.getMessage(), e);
      return RandomUtil.randomLong(0,31);
    }
  }

 /**
  * Same scheme as getWorkId, but the summed string is the IP text followed by the decimal
  * getIpAddressAsInt value; fallbacks are getDataCenterId(31) and a random value.
  */
 private static Long getDataCenterId(InetUtils.HostInfo hostInfo){
    try {
      if (ObjectUtil.isEmpty(hostInfo)) {
        return IdUtil.getDataCenterId(31L);
      }
      int[] ints = StringUtils.toCodePoints(hostInfo.getIpAddress()+hostInfo.getIpAddressAsInt());
      int sums = 0;
      for (int i : ints) {
        sums += i;
      }
      return Long.valueOf(sums % 32);
    } catch (Exception e) {
      log.error("Create Twitter's snowflake algorithm generator get datacenterId fail：{}", e.getMessage(), e);
      return RandomUtil.randomLong(0,31);
    }
  }
}
