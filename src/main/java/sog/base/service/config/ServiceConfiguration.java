/*
 * Spring configuration, applied early among auto-configurations, that registers the base service's
 * shared beans: Feign and service method interceptors, controller exception handling, code
 * validators, MyBatis-Plus base-column interceptors, status, API and attachment controllers, and
 * logging beans, with Swagger support pulled in through @Import. Most beans are defaults guarded
 * by @ConditionalOnMissingBean, so an application replaces one by declaring its own bean of the
 * guarded type. The service and mapper validator handlers are built as separate beans and then
 * injected into the combined CodeValidatorHandler, which is created only under LocalEnvCondition.
 * The TypeResolver bean declared here is the one SogSwagger2Configuration injects.
 */
package sog.base.service.config;

import com.alibaba.fastjson.parser.ParserConfig;
import com.fasterxml.classmate.TypeResolver;

import feign.RequestInterceptor;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

import sog.base.service.condition.LocalEnvCondition;
import sog.base.service.condition.ProEnvCondition;
import sog.base.service.config.properties.SogServiceProperties;
import sog.base.service.controller.StatusController;
import sog.base.service.controller.api.DefaultApiController;
import sog.base.service.controller.attachement.AbstractAttachmentController;
import sog.base.service.controller.attachement.LocalSaveAttachmentController;
import sog.base.service.handler.BaseFieldAutoFillingHandler;
import sog.base.service.handler.CodeValidatorHandler;
import sog.base.service.handler.ServiceRegisterListener;
import sog.base.service.handler.SogRequestAttributeHystrixConcurrencyStrategy;
import sog.base.service.handler.datasource.DynamicDataSourceSlf4jFilter;
import sog.base.service.handler.datasource.DynamicDataSourceSlf4jFilterHandler;
import sog.base.service.handler.defaults.DefaultBaseFieldAutoFillingHandler;
import sog.base.service.handler.defaults.DefaultControllerExceptionHandler;
import sog.base.service.handler.defaults.DefaultFeignFallbackMethodInterceptor;
import sog.base.service.handler.defaults.DefaultFeignRequestInterceptor;
import sog.base.service.handler.defaults.DefaultServiceMethodInterceptor;
import sog.base.service.handler.log.LogInterceptor;
import sog.base.service.handler.mybatisplus.InsertBaseColumnInterceptor;
import sog.base.service.handler.mybatisplus.UpdateBaseColumnInterceptor;
import sog.base.service.swagger.ServiceApiParameterTypeReader;
import sog.base.service.swagger.ServiceApiRequestHandlerProvider;
import sog.base.service.validator.ApiMethodTypeValidator;
import sog.base.service.validator.MapperMethodParameterTypeValidator;
import sog.base.service.validator.MapperMethodReturnTypeValidator;
import sog.base.service.validator.MethodNamingValidator;
import sog.base.service.validator.ServiceMethodDtoPropertiesValidator;
import sog.base.service.validator.ServiceMethodParameterTypeValidator;
import sog.base.service.validator.ServiceMethodReturnTypeValidator;
import sog.base.service.validator.ServiceMethodThrowExceptionValidator;
import sog.base.service.validator.ServiceTransactionalValidator;
import sog.base.service.validator.spi.MapperCodeValidator;
import sog.base.service.validator.spi.MapperCodeValidatorHandler;
import sog.base.service.validator.spi.ServiceCodeValidator;
import sog.base.service.validator.spi.ServiceCodeValidatorHandler;
import sog.base.service.validator.spi.defaults.DefaultMapperCodeValidatorHandler;
import sog.base.service.validator.spi.defaults.DefaultServiceCodeValidatorHandler;

/**
 * 通用服务配置
 */
@Slf4j
@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@Import({ServiceRegisterListener.class, ServiceApiParameterTypeReader.class
        , ServiceApiRequestHandlerProvider.class, SogSwagger2Configuration.class
})
public class ServiceConfiguration {

	// Runs once, when Spring instantiates this configuration class, before any of its bean methods
	// are called.
	public ServiceConfiguration() {
		log.info("初始化{}", ServiceConfiguration.class.getName());
		// Turns off fastjson autoType on the global parser config, so a "@type" key in JSON is not
		// used to choose the class to build; because the instance is global, this affects every
		// fastjson parse in the JVM, not only this module's.
		ParserConfig.getGlobalInstance().setAutoTypeSupport(false);
	}

	//Feign客户端
	@Bean
	@ConditionalOnMissingBean
	public RequestInterceptor defaultFeignRequestInterceptor() {
		// With no attributes, @ConditionalOnMissingBean matches on the method's return type, so
		// any other RequestInterceptor bean, not only another default, suppresses this one.
		return new DefaultFeignRequestInterceptor();
	}
    /**
     * 默认异常处理
     */
    @ConditionalOnMissingBean(DefaultControllerExceptionHandler.class)
	@Bean
	public DefaultControllerExceptionHandler defaultControllerGlobalExceptionHandler() {
		// The guard is on DefaultControllerExceptionHandler itself, so a custom handler replaces
		// this only if it is that type or a subclass of it.
		return new DefaultControllerExceptionHandler();
	}

	/**
	 * sog配置
	 */
	@Bean
	public SogServiceProperties sogServiceProperties() {
		// Registered without any condition, so it is present wherever this configuration is
		// loaded.
		return new SogServiceProperties();
	}

	/**
	 * 默认service 拦截器
	 */
	@Bean
	@ConditionalOnMissingBean(DefaultServiceMethodInterceptor.class)
	@Order(Ordered.HIGHEST_PRECEDENCE)
	public DefaultServiceMethodInterceptor defaultServiceMethodInterceptor() {
		// Highest precedence places this interceptor first wherever Spring sorts beans by @Order.
		return new DefaultServiceMethodInterceptor();
	}
	@Bean
	@ConditionalOnMissingBean(DefaultFeignFallbackMethodInterceptor.class)
	public DefaultFeignFallbackMethodInterceptor defaultFeignFallbackMethodInterceptor() {
		return new DefaultFeignFallbackMethodInterceptor();
	}

	/**
	 * service 类校验器
	 *
	 * @param applicationContext
	 */
	@Bean
	@ConditionalOnMissingBean(ServiceCodeValidatorHandler.class)
	public ServiceCodeValidatorHandler defaultServiceValidatorHandler(ApplicationContext applicationContext) {
		// The list order below is the order the validators are handed to
		// DefaultServiceCodeValidatorHandler; ServiceTransactionalValidator is the only one given
		// the ApplicationContext.
		List<ServiceCodeValidator> serviceCodeValidatorList = new ArrayList<>();
		serviceCodeValidatorList.add(new ServiceMethodParameterTypeValidator());
		serviceCodeValidatorList.add(new MethodNamingValidator());
		serviceCodeValidatorList.add(new ServiceMethodReturnTypeValidator());
		serviceCodeValidatorList.add(new ServiceMethodDtoPropertiesValidator());
		serviceCodeValidatorList.add(new ServiceMethodThrowExceptionValidator());
		serviceCodeValidatorList.add(new ServiceTransactionalValidator(applicationContext));
		serviceCodeValidatorList.add(new MethodNamingValidator());
		serviceCodeValidatorList.add(new ApiMethodTypeValidator());
		return new DefaultServiceCodeValidatorHandler
				(applicationContext, serviceCodeValidatorList);
	}

	@Bean
	@ConditionalOnMissingBean(MapperCodeValidatorHandler.class)
	public MapperCodeValidatorHandler defaultMapperValidatorHandler(ApplicationContext applicationContext) {
		// Mapper checks reuse MethodNamingValidator from the service list but use their own
		// parameter and return type validators.
		List<MapperCodeValidator> mapperCodeValidatorList = new ArrayList<>();
		mapperCodeValidatorList.add(new MapperMethodParameterTypeValidator());
		mapperCodeValidatorList.add(new MapperMethodReturnTypeValidator());
		mapperCodeValidatorList.add(new MethodNamingValidator());
		return new DefaultMapperCodeValidatorHandler
				(applicationContext, mapperCodeValidatorList);
	}

	// Created only when all three listed beans exist, no CodeValidatorHandler is already defined
	// and LocalEnvCondition matches; the javax.validation Validator must already be a bean in the
	// context.
	@Bean
    @ConditionalOnBean({ServiceRegisterListener.class, ServiceCodeValidatorHandler.class, MapperCodeValidatorHandler.class})
	@ConditionalOnMissingBean(CodeValidatorHandler.class)
	@Conditional(LocalEnvCondition.class)
	public CodeValidatorHandler codeValidatorHandler(Validator validator,
													 ApplicationContext applicationContext,
													 ServiceCodeValidatorHandler serviceCodeValidatorHandler,
													 MapperCodeValidatorHandler mapperCodeValidatorHandler) {
		return new CodeValidatorHandler(validator, applicationContext,
				serviceCodeValidatorHandler, mapperCodeValidatorHandler);
	}

	// ServiceRegisterListener is also named in the class-level @Import; this method adds a bean of
	// it when ProEnvCondition matches.
	@Conditional(ProEnvCondition.class)
	@Bean
	public ServiceRegisterListener serviceRegisterListener() {
		return new ServiceRegisterListener();
	}

	@Bean
	@ConditionalOnMissingBean(BaseFieldAutoFillingHandler.class)
	public  BaseFieldAutoFillingHandler defaultBaseFieldAutoFillingHandler(){
		// Replaced by any BaseFieldAutoFillingHandler bean the application declares.
		return new DefaultBaseFieldAutoFillingHandler();
	}

	//swagger api mvc 接口
	@Bean
	@ConditionalOnMissingBean(DefaultApiController.class)
	public DefaultApiController defaultApiController(){
		// Backs the Swagger API MVC endpoints unless the application supplies its own
		// DefaultApiController.
		return new DefaultApiController();
	}

	@Bean
	public StatusController statusController(){
		return new StatusController();
	}


	@Bean
	@ConditionalOnMissingBean(AbstractAttachmentController.class)
	public AbstractAttachmentController attachmentController(){
		// The declared type is the abstract base, so any attachment controller subclass defined
		// elsewhere suppresses this local-storage default.
		return new LocalSaveAttachmentController();
	}

	@Bean
	public LoggingLevelConfigChangeListener loggingLevelConfigChangeListener(){
		return new LoggingLevelConfigChangeListener();
	}

    @Bean
	public UpdateBaseColumnInterceptor updateBaseColumnInterceptor(){
    	// The update and insert base-column interceptors are registered unconditionally.
    	return new UpdateBaseColumnInterceptor();
	}

	@Bean
	public InsertBaseColumnInterceptor insertBaseColumnInterceptor(){
		return new InsertBaseColumnInterceptor();
	}



	@Bean
	public TypeResolver typeResolver(){
     	// Shared with SogSwagger2Configuration, which injects this resolver to build its alternate
     	// type rules.
     	return new TypeResolver();
	}


	@Bean
	public SogRequestAttributeHystrixConcurrencyStrategy sogRequestAttributeHystrixConcurrencyStrategy(){
		return new SogRequestAttributeHystrixConcurrencyStrategy();
	}

	@Bean
	@ConditionalOnProperty(prefix = "spring.datasource.dynamic.druid.filter.slf4j", name="enabled",matchIfMissing = true)
	@ConditionalOnClass(name={"com.baomidou.dynamic.datasource.DynamicRoutingDataSource"})
	public DynamicDataSourceSlf4jFilter dynamicDataSourceSlf4jFilter(){
		// Created unless spring.datasource.dynamic.druid.filter.slf4j.enabled is set to false, and
		// only if the dynamic routing datasource class is on the classpath; the class is checked
		// by name, so it is not loaded when absent.
		return new DynamicDataSourceSlf4jFilter();
	}

	@Bean
	@ConditionalOnProperty(prefix = "spring.datasource.dynamic.druid.filter.slf4j", name="enabled",matchIfMissing = true)
	@ConditionalOnClass(name={"com.baomidou.dynamic.datasource.DynamicRoutingDataSource"})
	public DynamicDataSourceSlf4jFilterHandler dynamicDataSourceSlf4jFilterHandler(){
		// Uses the same two conditions as the filter above, so the filter and its handler are
		// created together or not at all.
		return new DynamicDataSourceSlf4jFilterHandler();
	}

	@Bean
	public LogInterceptor logInterceptor(){
		return new LogInterceptor();
	}


}
