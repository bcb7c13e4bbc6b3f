/*
 * Registers the shared MyBatis setup of AbstractMyBatisConfiguration for this service, unchanged.
 */
package sog.example.config;

import org.springframework.context.annotation.Configuration;

import sog.base.service.config.AbstractMyBatisConfiguration;

@Configuration
public class ExampleMyBatisConfiguration extends AbstractMyBatisConfiguration {
}
