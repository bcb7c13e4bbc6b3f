/*
 * Annotation for an application class that turns on Springfox Swagger 2 and imports
 * ServiceRegisterListener, ServiceApiParameterTypeReader and ServiceApiRequestHandlerProvider as
 * beans; runtime retention lets Spring read it from that class.
 */
package sog.base.service.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

import sog.base.service.handler.ServiceRegisterListener;
import sog.base.service.swagger.ServiceApiParameterTypeReader;
import sog.base.service.swagger.ServiceApiRequestHandlerProvider;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({ServiceRegisterListener.class, ServiceApiParameterTypeReader.class, ServiceApiRequestHandlerProvider.class})
@EnableSwagger2
public @interface EnableSogApiSwagger {
}
