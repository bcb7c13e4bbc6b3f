/* Stand-in for the maker's sog.base.validation library (not served by any registry): runs Bean Validation
   and turns its violations into an exception and into messages. */
package sog.base.validation.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

public class BeanValidatorUtils {

    private BeanValidatorUtils() {
    }

    /** @throws ConstraintViolationException carrying the violations, where there are any */
    public static void validate(Validator validator, Object object, Class<?>... groups) {
        throwIfAny(validator.validate(object, groups));
    }

    /**
     * Checks the constraints on method's parameters for a call of target with args.
     *
     * @throws ConstraintViolationException carrying the violations, where there are any
     */
    public static void validateParameters(Validator validator, Object target, Method method, Object[] args) {
        throwIfAny(validator.forExecutables().validateParameters(target, method, args));
    }

    /** @return "propertyPath + separator + message" for each violation */
    public static List<String> extractPropertyAndMessageAsList(ConstraintViolationException e, String separator) {
        List<String> list = new ArrayList<>();
        if (e.getConstraintViolations() != null) {
            for (ConstraintViolation<?> violation : e.getConstraintViolations()) {
                list.add(violation.getPropertyPath() + separator + violation.getMessage());
            }
        }
        return list;
    }

    private static <T> void throwIfAny(Set<ConstraintViolation<T>> violations) {
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }
}
