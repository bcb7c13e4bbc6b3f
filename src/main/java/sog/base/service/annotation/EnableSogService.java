package sog.base.service.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Import;

import sog.base.service.config.ServiceConfiguration;
import sog.base.service.repository.mapper.BaseMapperScanPackage;

/**
 * <p>
 * 模块的启动入口。标注在具体的业务模块中。
 * <p>
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(ServiceConfiguration.class)
@MapperScan(basePackageClasses = {BaseMapperScanPackage.class})
public @interface EnableSogService {
}
