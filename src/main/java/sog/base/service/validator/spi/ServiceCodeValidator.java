package sog.base.service.validator.spi;

/**
 * service代码规范验证器
 */
public interface ServiceCodeValidator<T> extends CodeValidator<T> {
}
