/*
 * Concrete service handler that makes the abstract handler instantiable: its constructor and
 * validate delegate directly to AbstractServiceCodeValidatorHandler.
 */
package sog.base.service.validator.spi.defaults;

import java.util.List;

import javax.validation.Validator;

import org.springframework.context.ApplicationContext;

import sog.base.service.validator.spi.ServiceCodeValidator;

public class DefaultServiceCodeValidatorHandler extends AbstractServiceCodeValidatorHandler {

    public DefaultServiceCodeValidatorHandler(ApplicationContext applicationContext, List<ServiceCodeValidator> serviceCodeValidatorList) {
        super(applicationContext, serviceCodeValidatorList);
    }

    @Override
    public void validate(Validator validator) {
        // Runs the parent's full sequence of annotated-bean lookup, base-class check, suffix check
        // and public-method validation.
        super.validate(validator);
    }
}
