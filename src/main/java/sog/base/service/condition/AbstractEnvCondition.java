/*
 * Base for Spring conditions: reads the projectEnv property, maps it through EnvEnum.convert, and
 * leaves the comparison to each subclass.
 */
package sog.base.service.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;

import sog.base.apollo.client.enums.EnvEnum;

public abstract class AbstractEnvCondition implements Condition {
  protected EnvEnum getEnv(ConditionContext context) {
    String env = context.getEnvironment().getProperty("projectEnv");
    return EnvEnum.convert(env);
  }
}
