/* Stand-in for the maker's sog.base.validation library (not served by any registry): validates a value with a Bean Validation validator. */
package sog.base.validation.validator;

import javax.validation.Validator;

public interface BeanValidator<T> {

    void validate(Validator validator, T t);
}
