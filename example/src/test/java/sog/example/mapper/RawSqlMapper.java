package sog.example.mapper;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;

import sog.base.service.repository.mapper.BaseCrudMapper;
import sog.example.DemoChild;
import sog.example.data.entity.Demo;

/**
 * Statements the base-column interceptors refuse, rewrite row by row, or leave as written: an INSERT
 * without a column list on Demo, multi-row inserts, and (through {@link DemoChildMapper}) an entity
 * that extends BaseEntity only indirectly.
 */
public interface RawSqlMapper extends BaseCrudMapper<Demo> {

    @Insert("INSERT INTO example_demo VALUES (#{id}, 'raw', NULL, NULL, '1', 'raw-uid', NULL, NOW(), NULL, NULL, NULL, 7, NULL, NULL, '{}')")
    int insertWithoutColumns(@Param("id") Long id);

    @Insert("<script>INSERT INTO example_demo (name, create_time) VALUES "
            + "<foreach collection='names' item='name' separator=','>(#{name}, #{createTime})</foreach></script>")
    int insertRows(@Param("names") List<String> names, @Param("createTime") LocalDateTime createTime);

    @Insert("INSERT INTO example_demo (name) SELECT CONCAT(name, '-copy') FROM example_demo WHERE name LIKE CONCAT(#{prefix}, '%')")
    int insertCopies(@Param("prefix") String prefix);

    interface DemoChildMapper extends BaseCrudMapper<DemoChild> {
    }
}
