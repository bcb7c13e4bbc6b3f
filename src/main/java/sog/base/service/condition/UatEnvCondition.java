/*
 * Spring condition that matches only when projectEnv converts to EnvEnum.UAT; Objects.equals keeps
 * a null conversion result from throwing and yields false.
 */
package sog.base.service.condition;

import java.util.Objects;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

import sog.base.apollo.client.enums.EnvEnum;

public class UatEnvCondition extends AbstractEnvCondition {
  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    EnvEnum env = super.getEnv(context);
    if (Objects.equals(env, EnvEnum.UAT)) {
      return true;
    }
    return false;
  }
}
