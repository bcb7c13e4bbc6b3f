/*
 * Drives the example over HTTP and through mappers directly, then reads example_demo back with
 * JdbcTemplate to check what the persistence layer wrote. row reads one row as a column map; save
 * posts a create with optional header pairs and answers the new id. Tests share one database and
 * tell their rows apart by id or by a name carrying System.nanoTime, so they need no order.
 */
package sog.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.lang.Snowflake;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import sog.base.service.handler.mybatisplus.UpdateJsonWrapper;
import sog.example.data.entity.Demo;
import sog.example.mapper.DemoMapper;
import sog.example.mapper.RawSqlMapper;

/**
 * Base columns on insert and update, the JSON-column mapper methods, paging, the block-attack guard,
 * the Snowflake bean and the Druid Slf4j filter, read back from MariaDB.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"sog.service.skip-sign=true", "logging.level.druid.sql.Statement=debug"})
class PersistenceTest extends ExampleTestSupport {

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Resource
    private DemoMapper demoMapper;

    @Resource
    private RawSqlMapper rawSqlMapper;

    @Resource
    private RawSqlMapper.DemoChildMapper demoChildMapper;

    @Resource
    private Snowflake snowflake;

    private Map<String, Object> row(long id) {
        return jdbcTemplate.queryForMap("SELECT * FROM example_demo WHERE entity_id = ?", id);
    }

    // The answer's data holds the new entity id that saveDemo returns.
    private long save(String body, String... headers) {
        return call(HttpMethod.POST, "/srv/demo", body, headers).getLongValue("data");
    }

    @Test
    void insertFillsTheBaseColumns() {
        // Headers give the user id, a URL-encoded real name that the row stores decoded, and the
        // trace id the base columns record.
        long id = save("{\"name\":\"filled\"}", "userId", "u1", "realName", "%E5%BC%A0%E4%B8%89", "traceId", "T-INSERT");
        Map<String, Object> row = row(id);
        // A fresh row starts valid at update_version 1 with an empty JSON object in ext_data, and
        // update_opr_desc joins the service and mapper methods with >>.
        assertEquals("1", row.get("valid_flag"));
        assertEquals("u1", row.get("create_uid"));
        assertEquals("张三", row.get("create_uname"));
        assertThat(row.get("create_time")).isNotNull();
        assertEquals(1, row.get("update_version"));
        assertEquals("T-INSERT", row.get("update_service_no"));
        assertEquals("sog.example.service.impl.DemoServiceImpl.saveDemo>>sog.example.mapper.DemoMapper.insert", row.get("update_opr_desc"));
        assertEquals("{}", row.get("ext_data"));

        // Without user headers the creator is 999999 with no name, yet a trace id is still filled
        // in.
        Map<String, Object> anonymous = row(save("{\"name\":\"anonymous\"}"));
        assertEquals("999999", anonymous.get("create_uid"));
        assertNull(anonymous.get("create_uname"));
        assertThat((String) anonymous.get("update_service_no")).isNotBlank();
    }

    @Test
    void updateRewritesTheBaseColumns() {
        long id = save("{\"name\":\"before\"}", "userId", "u1");
        // Another user updates through PUT: the version counts up to 2, update_* takes the new
        // user and create_uid keeps the first.
        assertEquals(Boolean.TRUE, call(HttpMethod.PUT, "/srv/demo", "{\"entityId\":" + id + ",\"name\":\"after\",\"remark\":\"r\"}",
                "userId", "u2", "realName", "li", "traceId", "T-UPDATE").getBoolean("data"));
        Map<String, Object> row = row(id);
        assertEquals("after", row.get("name"));
        assertEquals("r", row.get("remark"));
        assertEquals(2, row.get("update_version"));
        assertEquals("u2", row.get("update_uid"));
        assertEquals("li", row.get("update_uname"));
        assertEquals("T-UPDATE", row.get("update_service_no"));
        assertEquals("sog.example.service.impl.DemoServiceImpl.updateDemo>>sog.example.mapper.DemoMapper.updateById", row.get("update_opr_desc"));
        assertThat(row.get("update_time")).isNotNull();
        assertEquals("u1", row.get("create_uid"));

        // values the statement sets for create_* and update_* are dropped or replaced; the rest stay bound in order
        demoMapper.update(null, new UpdateWrapper<Demo>().set("create_uid", "hacker").set("name", "third")
                .set("update_uid", "someone").set("update_version", 99).set("remark", "r3").eq("entity_id", id));
        // Of the direct update, name and remark land; create_uid stays u1, update_uid becomes
        // 999999 and the version 3; with no service call, update_opr_desc names only the mapper
        // method.
        row = row(id);
        assertEquals("u1", row.get("create_uid"));
        assertEquals("third", row.get("name"));
        assertEquals("r3", row.get("remark"));
        assertEquals("999999", row.get("update_uid"));
        assertEquals(3, row.get("update_version"));
        assertEquals("sog.example.mapper.DemoMapper.update", row.get("update_opr_desc"));
    }

    @Test
    void concurrentUpdatesBindTheirOwnParameters() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> names = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            long id = save("{\"name\":\"concurrent\"}");
            // statements of two shapes, so that a foreign parameter list can't fit
            boolean withRemark = t % 2 == 0;
            // Each of four threads updates its own row 50 times and reads it back at once,
            // answering the mismatch instead of ok when another thread's parameters got bound.
            names.add(pool.submit(() -> {
                for (int i = 0; i < 50; i++) {
                    // set(withRemark, ...) adds the remark only for even threads, e.g. thread 0
                    // binds remark and name, thread 1 only name.
                    demoMapper.update(null, new UpdateWrapper<Demo>().set(withRemark, "remark", "r").set("name", id + "-" + i).eq("entity_id", id));
                    if (!(id + "-" + i).equals(row(id).get("name"))) {
                        return row(id).get("name") + " instead of " + id + "-" + i;
                    }
                }
                return "ok";
            }));
        }
        for (Future<String> name : names) {
            // get waits for each thread and rethrows its failure.
            assertEquals("ok", name.get());
        }
        pool.shutdown();
    }

    @Test
    void multiRowInsertsBindEachRowAndGetTheirOwnIds() {
        String prefix = "rows-" + System.nanoTime();
        for (String name : Arrays.asList(prefix + "-a", prefix + "-b")) {
            Demo demo = new Demo();
            demo.setName(name);
            demoMapper.insert(demo);
        }
        // insertCopies must copy both prefixed rows, giving the -copy names; insertRows adds two
        // more in one statement.
        assertEquals(2, rawSqlMapper.insertCopies(prefix));
        rawSqlMapper.insertRows(Arrays.asList(prefix + "-c", prefix + "-d"), LocalDateTime.now());
        assertThat(jdbcTemplate.queryForList("SELECT name FROM example_demo WHERE name LIKE ? ORDER BY name", String.class, prefix + "%"))
                .containsExactly(prefix + "-a", prefix + "-a-copy", prefix + "-b", prefix + "-b-copy", prefix + "-c", prefix + "-d");
    }

    @Test
    void statementsTheInterceptorsRefuseOrLeaveAlone() {
        long rawId = snowflake.nextId();
        // An insert without a column list is refused before it runs, so no row with that id exists
        // afterwards.
        Exception refused = assertThrows(Exception.class, () -> rawSqlMapper.insertWithoutColumns(rawId));
        assertThat(refused).hasStackTraceContaining("禁止使用insert into 表名 values(值1,值2,...)语法，请指定列");
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM example_demo WHERE entity_id = ?", Integer.class, rawId));

        // DemoChild's insert still gets the anonymous creator but no update_version or
        // update_opr_desc.
        DemoChild child = new DemoChild();
        child.setName("child");
        demoChildMapper.insert(child);
        Map<String, Object> row = row(child.getEntityId());
        assertEquals("999999", row.get("create_uid"));
        assertNull(row.get("update_version"));
        assertNull(row.get("update_opr_desc"));
    }

    @Test
    void jsonColumnMethodsWriteAndReadKeys() {
        long id = save("{\"name\":\"json\"}");
        UpdateJsonWrapper<Demo> extWrapper = new UpdateJsonWrapper<>();
        // The false condition drops the "skipped" remark; updateExtData writes name and remark as
        // keys of the JSON column and answers one updated row, and getExtData reads the selected
        // keys back into Demo fields.
        extWrapper.set("name", "fromExt").set("remark", "extRemark").set(false, "remark", "skipped").eq("entity_id", id);
        assertEquals(1, demoMapper.updateExtData(extWrapper));
        List<Demo> ext = demoMapper.getExtData(new QueryWrapper<Demo>().select("name", "remark").eq("entity_id", id));
        assertEquals("fromExt", ext.get(0).getName());
        assertEquals("extRemark", ext.get(0).getRemark());

        UpdateJsonWrapper<Demo> jsonWrapper = new UpdateJsonWrapper<>();
        jsonWrapper.set("remark", "second").eq("entity_id", id);
        // updateJsonData and getJsonData take the column name, here ext_data again, so remark is
        // overwritten while the stored name key stays.
        demoMapper.updateJsonData("ext_data", jsonWrapper);
        Demo json = demoMapper.getJsonData("ext_data", new QueryWrapper<Demo>().select("name", "remark").eq("entity_id", id)).get(0);
        assertEquals("fromExt", json.getName());
        assertEquals("second", json.getRemark());
        // The real name column is untouched and update_version is 3: the create plus two JSON
        // updates.
        assertEquals("json", row(id).get("name"));
        assertEquals(3, row(id).get("update_version"));
    }

    @Test
    void pagesAndBlocksFullTableWrites() {
        String name = "page-" + System.nanoTime();
        for (int i = 0; i < 3; i++) {
            save("{\"name\":\"" + name + "-" + i + "\"}");
        }
        // Three matching rows with pageSize 2 leave one record, the third, on page 2, while total
        // counts all 3.
        Map<String, Object> page = call(HttpMethod.GET, "/srv/demo/page?pageNum=2&pageSize=2&name=" + name, null).getJSONObject("data");
        assertEquals(3, page.get("total"));
        assertEquals(1, ((List<?>) page.get("list")).size());
        assertThat(page.get("list").toString()).contains(name + "-2");

        Demo all = new Demo();
        all.setRemark("everything");
        // A null wrapper gives no WHERE clause, so the full-table guard refuses the update.
        Exception update = assertThrows(Exception.class, () -> demoMapper.update(all, null));
        assertThat(update).hasStackTraceContaining("Prohibition of table update operation");
        // a logical delete is an update
        Exception delete = assertThrows(Exception.class, () -> demoMapper.delete(null));
        assertThat(delete).hasStackTraceContaining("Prohibition of table update operation");
    }

    @Test
    void snowflakeIdsAreUniqueIncreasingAndFromTheHostAddress() {
        long previous = 0;
        for (int i = 0; i < 1000; i++) {
            long id = snowflake.nextId();
            assertTrue(id > previous);
            previous = id;
        }
        String ip = new InetUtils(new org.springframework.cloud.commons.util.InetUtilsProperties()).findFirstNonLoopbackHostInfo().getIpAddress();
        // The worker id is the sum of the address's characters modulo 32, e.g. a sum of 500 gives
        // 20; the data-center id sums the address followed by its integer form the same way.
        assertEquals(ip.chars().sum() % 32, snowflake.getWorkerId(previous));
        assertEquals((ip + new InetUtils.HostInfo(ip).getIpAddressAsInt()).chars().sum() % 32, snowflake.getDataCenterId(previous));
    }

    @Test
    void druidLogsEachStatementOnceThroughSlf4j(CapturedOutput output) {
        String name = "logged-" + System.nanoTime();
        save("{\"name\":\"" + name + "\"}");
        // Only druid.sql.Statement lines with parameters and this test's unique name count, so
        // other tests' output in the capture doesn't match; one means the insert is logged once.
        long executed = java.util.Arrays.stream(output.getAll().split("\n")).filter(line -> line.contains("druid.sql.Statement")
                && line.contains("Parameters :") && line.contains(name)).count();
        assertEquals(1, executed);
        // The startup log names the Slf4j filter the data source uses.
        assertThat(output).contains("将会使用sog.base.service.handler.datasource.DynamicDataSourceSlf4jFilter过滤器");
    }
}
