/*
 * Druid's SLF4J logging filter, whose settings bind from the properties under PREFIX; it logs its
 * class name once when constructed.
 */
package sog.base.service.handler.datasource;

import com.alibaba.druid.filter.logging.Slf4jLogFilter;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@Slf4j
@ConfigurationProperties(DynamicDataSourceSlf4jFilter.PREFIX)
@EnableConfigurationProperties(DynamicDataSourceSlf4jFilter.class)
public class DynamicDataSourceSlf4jFilter extends Slf4jLogFilter {

	/**
	 * Property root for this filter, with the nested keys bound to the setters it inherits from
	 * Slf4jLogFilter.
	 */
	public static final String PREFIX = "spring.datasource.dynamic.druid.filter.slf4j";

	public DynamicDataSourceSlf4jFilter() {
		log.info("初始化{}", DynamicDataSourceSlf4jFilter.class.getName());
	}

}
