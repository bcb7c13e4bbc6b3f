package sog.base.service.repository.mapper;

/**
 * mapper扫描包的标记类
 */
public final class BaseMapperScanPackage {
}
