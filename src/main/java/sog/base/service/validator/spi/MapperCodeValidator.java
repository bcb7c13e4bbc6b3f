package sog.base.service.validator.spi;

/**
 * mapper代码规范验证器
 */
public interface MapperCodeValidator<T> extends CodeValidator<T> {
}
