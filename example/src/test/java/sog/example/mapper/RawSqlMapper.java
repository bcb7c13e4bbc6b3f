package sog.example.mapper;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;

import sog.base.service.repository.mapper.BaseCrudMapper;
import sog.example.DemoChild;
import sog.example.data.entity.Demo;

/**
 * Statements the base-column interceptors must leave as written: an INSERT without a column list on
 * Demo, and (through {@link DemoChildMapper}) an entity that extends BaseEntity only indirectly.
 */
public interface RawSqlMapper extends BaseCrudMapper<Demo> {

    @Insert("INSERT INTO example_demo VALUES (#{id}, 'raw', NULL, NULL, '1', 'raw-uid', NULL, NOW(), NULL, NULL, NULL, 7, NULL, NULL, '{}')")
    int insertWithoutColumns(@Param("id") Long id);

    interface DemoChildMapper extends BaseCrudMapper<DemoChild> {
    }
}
