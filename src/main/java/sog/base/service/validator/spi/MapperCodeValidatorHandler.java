/*
 * Entry point that runs the mapper rule checks over a scanned package or class.
 */
package sog.base.service.validator.spi;

import javax.validation.Validator;

/**
 * mapper代码规范验证处理器，mapperScanObject为扫描的包名或包下的类
 */
public interface MapperCodeValidatorHandler {

    void validate(Validator validator, Object mapperScanObject);
}
