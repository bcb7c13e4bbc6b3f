/*
 * Boots the example service as a Spring Boot application with the sog service and Swagger support,
 * Feign clients and the mapper interfaces under sog.example.mapper. main hands control to
 * SpringApplication, and the context it builds holds the serviceApi Docket.
 */
package sog.example;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;

import sog.base.service.annotation.EnableSogApiSwagger;
import sog.base.service.annotation.EnableSogService;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * 示例业务模块
 */
@SpringBootApplication
@EnableSogService
@EnableSogApiSwagger
@EnableFeignClients
@MapperScan(basePackages = "sog.example.mapper")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 服务接口文档
     */
    @Bean
    public Docket serviceApi() {
        // The regex must match the whole path, so /srv/demo/1 is documented while /status stays
        // out of the Swagger 2 document.
        return new Docket(DocumentationType.SWAGGER_2).select().paths(PathSelectors.regex("/srv/.*")).build();
    }
}
