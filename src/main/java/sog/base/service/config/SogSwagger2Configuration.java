/*
 * Swagger 2 setup, active only when NonProEnvCondition matches and swagger.enabled is not false,
 * that documents the attachment controllers as their own group. It reuses
 * AbstractSwaggerConfiguration and fills in the contact from SogSwaggerProperties and the
 * alternate type rules from the injected TypeResolver.
 */
package sog.base.service.config;

import com.fasterxml.classmate.TypeResolver;

import javax.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

import sog.base.service.condition.NonProEnvCondition;
import sog.base.service.controller.attachement.AbstractAttachmentController;
import sog.base.swagger.AbstractSwaggerConfiguration;
import sog.base.swagger.properties.SogSwaggerProperties;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.AlternateTypeRule;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Contact;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

@Configuration
@Conditional(NonProEnvCondition.class)
@ConditionalOnProperty(prefix = "swagger", name = "enabled", matchIfMissing = true)
public class SogSwagger2Configuration extends AbstractSwaggerConfiguration {

    @Resource
    protected TypeResolver typeResolver;

    @Resource
    protected SogSwaggerProperties sogSwaggerProperties;


    protected Contact getContact(){
        // A missing contact section yields null, which is handed to ApiInfoBuilder.contact so the
        // API info carries no contact.
        if (sogSwaggerProperties.getContact() == null){
            return null;
        }
        SogSwaggerProperties.Contact sogContact = sogSwaggerProperties.getContact();
        return new Contact(sogContact.getName(), sogContact.getUrl(), sogContact.getEmail());
    }

    @Bean
    public Docket controllerApi() {
        ApiInfo apiInfo = new ApiInfoBuilder().title("基础API")
                .contact(getContact()).version("1.0").description("").build();
        // basePackage selects handlers whose package starts with AbstractAttachmentController's
        // package, so subpackages are included; "srv" is set as the path mapping for the
        // documented paths.
        Docket docket = new Docket(DocumentationType.SWAGGER_2)
                .apiInfo(apiInfo)
                .groupName("附件相关API")
                .pathMapping("srv")
                .select()
                .apis(RequestHandlerSelectors.basePackage(AbstractAttachmentController.class.getPackage().getName()))
                .paths(PathSelectors.any())
                .build();
        return docket;
    }

    protected AlternateTypeRule[] getAlternateTypeRules(){
        // Delegates to the superclass overload with the TypeResolver bean that
        // ServiceConfiguration registers.
        return super.getAlternateTypeRules(typeResolver);
    }

}
