/*
 * Registers the shared Spring MVC setup of AbstractSpringMvcConfiguration for this service,
 * unchanged.
 */
package sog.example.config;

import org.springframework.context.annotation.Configuration;

import sog.base.service.config.AbstractSpringMvcConfiguration;

@Configuration
public class ExampleMvcConfiguration extends AbstractSpringMvcConfiguration {
}
