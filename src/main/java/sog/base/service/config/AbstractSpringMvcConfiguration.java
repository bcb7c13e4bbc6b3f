/*
 * Base Spring MVC configuration for subclasses: installs a Fastjson message converter that accepts
 * every media type and writes nulls as empty values, and registers request interceptors, an early
 * servlet filter and an open CORS mapping. The converter instance comes from the
 * httpMessageConverter bean method and is then configured and appended to Spring's converter list.
 * The two general interceptors apply to every path, and ErrorInterceptor only to the error path.
 */
package sog.base.service.config;

import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.support.config.FastJsonConfig;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import sog.base.service.handler.fastjson.DateSerializer;
import sog.base.service.handler.fastjson.LocalDateTimeSerializer;
import sog.base.service.handler.xss.AttackHandlerFilter;
import sog.base.service.interceptor.ErrorInterceptor;
import sog.base.service.interceptor.TransactionNoInterceptor;
import sog.base.service.interceptor.UpdateOprDescInterceptor;

/**
 * <p>
 * Spring MVC 通用配置
 * <p>
 *
 */
@Slf4j
public abstract class AbstractSpringMvcConfiguration implements WebMvcConfigurer {
  /**
   * Resolves server.error.path, then error.path, then the literal /error, so ErrorInterceptor
   * follows whichever error path the application configures.
   */
  @Value("${server.error.path:${error.path:/error}}")
  private String errorPath;

  /**
   * 使用阿里 Fastjson 作为JSON MessageConverter 配置
   *
   * @param converters
   */
  @Override
  public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
    //阿里巴巴 FastJson 配置
    FastJsonHttpMessageConverter fastConverter = FastJsonHttpMessageConverter.class.cast(httpMessageConverter());

    List<MediaType> supportedMediaTypes = new ArrayList<>();
    supportedMediaTypes.add(MediaType.APPLICATION_JSON_UTF8);
    // MediaType.ALL lets this converter take part for any content type, not only JSON.
    supportedMediaTypes.add(MediaType.ALL);
    fastConverter.setSupportedMediaTypes(supportedMediaTypes);

    FastJsonConfig fastJsonConfig = new FastJsonConfig();
    // OrderedField is a parse feature: fields of parsed JSON objects keep their input order.
    fastJsonConfig.setFeatures(Feature.OrderedField);

    fastJsonConfig.setSerializerFeatures(
        // output NullStringAsEmpty="" (being not "null")
        SerializerFeature.WriteNullStringAsEmpty,

        // output enum using toString()
        SerializerFeature.WriteEnumUsingToString,

        // output NullListAsEmpty="[]" (being not "null")
        SerializerFeature.WriteNullListAsEmpty,

        SerializerFeature.WriteNullBooleanAsFalse);

    fastConverter.setFastJsonConfig(fastJsonConfig);

    // Both helpers put serializers into SerializeConfig.globalInstance, the JVM-wide Fastjson
    // config, so the LocalDateTime and Date formats also apply to other Fastjson serialization
    // that uses the global config.
    addLocalDateTimeSerializer(fastJsonConfig);
    addDateSerializer(fastJsonConfig);
    converters.add(fastConverter);
  }

  /** localDateTime 序列化 **/
  public void addLocalDateTimeSerializer(FastJsonConfig fastJsonConfig) {
    SerializeConfig serializeConfig = SerializeConfig.globalInstance;
    serializeConfig.put(LocalDateTime.class, LocalDateTimeSerializer.instance());
    fastJsonConfig.setSerializeConfig(serializeConfig);
  }

  /** date 序列化 **/
  public void addDateSerializer(FastJsonConfig fastJsonConfig) {
    SerializeConfig serializeConfig = SerializeConfig.globalInstance;
    serializeConfig.put(Date.class, DateSerializer.instance());
    fastJsonConfig.setSerializeConfig(serializeConfig);
  }

  /**
   * Also called directly by configureMessageConverters, which casts the result to
   * FastJsonHttpMessageConverter; a different return type would make that cast throw.
   */
  @Bean
  public HttpMessageConverter httpMessageConverter() {
    return new FastJsonHttpMessageConverter();
  }

  /**
   * 注册请求拦截器
   */
  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    // Interceptors run in registration order: TransactionNoInterceptor before
    // UpdateOprDescInterceptor on every path, while ErrorInterceptor matches only errorPath.
    registry.addInterceptor(new TransactionNoInterceptor()).addPathPatterns("/**");
    registry.addInterceptor(new UpdateOprDescInterceptor()).addPathPatterns("/**");
    registry.addInterceptor(new ErrorInterceptor()).addPathPatterns(errorPath);
  }

  /**
   * A module can replace this filter by defining its own bean named attackHandlerFilter; the
   * order, one above Integer.MIN_VALUE, puts it ahead of nearly every other filter on all URLs.
   */
  @Bean
  @Order(-2147483647)
  @ConditionalOnMissingBean(name = "attackHandlerFilter")
  public FilterRegistrationBean attackHandlerFilter() {
    FilterRegistrationBean bean = new FilterRegistrationBean(new AttackHandlerFilter());
    bean.addUrlPatterns("/*");
    bean.setName("attackHandlerFilter");
    bean.setOrder(-2147483647);
    log.debug("Enabling Request Parameters to Avoid Xss Attack Filters。");
    return bean;
  }

  /**
   * <p>
   * 跨域配置设置
   * <p>
   *
   * @param registry
   */
  @Override
  public void addCorsMappings(CorsRegistry registry) {
    // Covers every path with origin *, so a page on any site may use the listed methods; headers
    // and max age keep CorsRegistration defaults.
    registry.addMapping("/**")
        // 设置允许跨域请求的域名
        .allowedOrigins("*")
        // 不允许携带凭证：任意域名均可跨域时，不能让其携带凭证读取响应
        .allowCredentials(false)
        // 设置允许的方法
        .allowedMethods("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS", "TRACE");
  }
}
