/*
 * After startup, fetches the dynamic routing data source and the DynamicDataSourceSlf4jFilter bean
 * from the Spring context. It then walks every registered data source name and unwraps a Druid
 * pool, either directly or from inside an ItemDataSource. The filter is initialised against that
 * pool and appended to the pool's proxy filters, with one filter instance shared by all pools. Any
 * exception is caught and logged, so startup carries on without the filter.
 */
package sog.base.service.handler.datasource;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.filter.logging.Slf4jLogFilter;
import com.alibaba.druid.pool.DruidDataSource;
import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.baomidou.dynamic.datasource.ds.ItemDataSource;

import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;

import sog.base.commons.beans.SpringContextUtils;

/**
 * @description 启动后注入
 */
@Slf4j
public class DynamicDataSourceSlf4jFilterHandler implements CommandLineRunner {
	@Override
	public void run(String... args) {
		try {
			// 初始化拦截器
			log.info("初始化{}成功", getClass().getName());
			// 获取动态数据源实例
			DynamicRoutingDataSource dynamicRoutingDataSourceService = SpringContextUtils
					.getBean(DynamicRoutingDataSource.class);
			// 获取本地拦截器实例
			Slf4jLogFilter slf4jLogFilterService = SpringContextUtils
					.getBean(DynamicDataSourceSlf4jFilter.class);
			// 遍历数据源,逐个加入拦截器
			Iterator<String> iterator = dynamicRoutingDataSourceService.getCurrentDataSources().keySet().iterator();
			while (iterator.hasNext()) {
				String ds = iterator.next();
				DruidDataSource druidDataSource = null;
				DataSource dataSource = dynamicRoutingDataSourceService.getDataSource(ds);
				// A data source may be a bare Druid pool or an ItemDataSource wrapping one;
				// anything else leaves druidDataSource null, so that name is skipped.
				if (dataSource instanceof DruidDataSource) {
					druidDataSource = (DruidDataSource) dynamicRoutingDataSourceService.getDataSource(ds);
				} else if (dataSource instanceof ItemDataSource) {
					if (((ItemDataSource) dataSource).getDataSource() instanceof DruidDataSource) {
						druidDataSource = (DruidDataSource) ((ItemDataSource) dataSource).getDataSource();
					}
				}
				if (ObjectUtil.isNotEmpty(druidDataSource)) {
					// The filter is initialised with this pool before it joins the pool's filter
					// list.
					slf4jLogFilterService.init(druidDataSource);
					List<Filter> filters = druidDataSource.getProxyFilters();
					filters.add(slf4jLogFilterService);
					log.info("找到动态数据源{}的配置,将会使用{}过滤器", DynamicRoutingDataSource.class.getName(),
							DynamicDataSourceSlf4jFilter.class.getName());
				}
			}

		} catch (Exception e) {
			// Any exception lands here and ends the loop; pools handled before it keep the filter.
			log.error("未找到动态数据源{}的配置,将不会使用{}过滤器", DynamicRoutingDataSource.class.getName(),
					DynamicDataSourceSlf4jFilter.class.getName(), e);
		}
	}
}
