/*
 * Concrete mapper handler that adds no behaviour: its constructor and validate both pass straight
 * to AbstractMapperCodeValidatorHandler, so the scan, the rules and the per-method validation are
 * all inherited.
 */
package sog.base.service.validator.spi.defaults;

import java.util.List;

import javax.validation.Validator;

import org.springframework.context.ApplicationContext;

import sog.base.service.validator.spi.MapperCodeValidator;

public class DefaultMapperCodeValidatorHandler extends AbstractMapperCodeValidatorHandler {

    public DefaultMapperCodeValidatorHandler(ApplicationContext applicationContext, List<MapperCodeValidator> mapperCodeValidatorList) {
        super(applicationContext, mapperCodeValidatorList);
    }

    @Override
    public void validate(Validator validator, Object mapperScanObject) {
        super.validate(validator, mapperScanObject);
    }
}
