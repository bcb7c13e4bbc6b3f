/*
 * Entry point that runs the service rule checks, given only a Validator.
 */
package sog.base.service.validator.spi;

import javax.validation.Validator;

/**
 * service代码规范验证处理器
 */
public interface ServiceCodeValidatorHandler {

    void validate(Validator validator);
}
