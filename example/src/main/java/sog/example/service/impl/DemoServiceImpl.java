/*
 * Implements the demo API over example_demo through the inherited CRUD methods, reads attachment
 * ids through DemoAttachmentMapper and reaches the inner echo through DemoInnerClient. Reads turn
 * entities into DemoResp through toResp. A missing demo is reported as DEMO_NOT_FOUND, in
 * BusinessException when reading or updating and in CustomBusinessException when deleting. Writes
 * copy request fields by property name but never entityId.
 */
package sog.example.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import sog.base.commons.ResultData;
import sog.base.commons.util.StringUtils;
import sog.base.service.data.dto.PageInfo;
import sog.base.service.exception.BusinessException;
import sog.base.service.exception.CustomBusinessException;
import sog.base.service.handler.log.LogAspect;
import sog.base.service.service.AbstractCrudService;
import sog.example.data.dto.req.DemoPageReq;
import sog.example.data.dto.req.DemoSaveReq;
import sog.example.data.dto.resp.DemoResp;
import sog.example.data.entity.Demo;
import sog.example.data.entity.DemoAttachment;
import sog.example.data.enums.DemoErrorEnum;
import sog.example.data.enums.DemoTypeEnum;
import sog.example.feign.DemoInnerClient;
import sog.example.mapper.DemoAttachmentMapper;
import sog.example.mapper.DemoMapper;
import sog.example.service.DemoService;

@Service
public class DemoServiceImpl extends AbstractCrudService<DemoMapper, Demo> implements DemoService {

    @Resource
    private DemoAttachmentMapper demoAttachmentMapper;

    @Resource
    private DemoInnerClient demoInnerClient;

    @Override
    public Map<String, Object> queryTypes(Long longValue, Integer intValue, Boolean boolValue, BigDecimal decimalValue,
                                          List<Long> ids, Set<Long> idSet, Map<String, Object> extra, DemoTypeEnum type) {
        // LinkedHashMap keeps insertion order, so the answer lists keys as declared; e.g.
        // ?longValue=7 gives longValue 7, and the other keys hold null in the map.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("longValue", longValue);
        result.put("intValue", intValue);
        result.put("boolValue", boolValue);
        result.put("decimalValue", decimalValue);
        result.put("ids", ids);
        result.put("idSet", idSet);
        result.put("extra", extra);
        // The enum is answered by its constant name, e.g. NORMAL rather than its value "1".
        result.put("type", type == null ? null : type.name());
        return result;
    }

    @Override
    @LogAspect(module = "示例", option = "按ID查询")
    public DemoResp getDemo(Long demoId) {
        Demo demo = getById(demoId);
        if (demo == null) {
            throw new BusinessException(DemoErrorEnum.DEMO_NOT_FOUND);
        }
        DemoResp resp = toResp(demo);
        // tableId holds the demo id as a string, so the id is converted before comparing; e.g.
        // demo 42 collects the entity ids of rows with tableId "42".
        resp.setAttachmentIds(demoAttachmentMapper.selectList(Wrappers.<DemoAttachment>lambdaQuery()
                .eq(DemoAttachment::getTableId, String.valueOf(demoId)))
                .stream().map(DemoAttachment::getEntityId).collect(Collectors.toList()));
        return resp;
    }

    @Override
    public PageInfo<DemoResp> queryDemoPage(DemoPageReq req) {
        // The LIKE filter applies only to a non-blank name; ordering by entityId gives pages a
        // fixed order, e.g. three matches with pageSize 2 put the third on page 2.
        Page<Demo> page = page(new Page<>(req.getPageNum(), req.getPageSize()), Wrappers.<Demo>lambdaQuery()
                .like(StringUtils.isNotBlank(req.getName()), Demo::getName, req.getName())
                .orderByAsc(Demo::getEntityId));
        PageInfo<DemoResp> pageInfo = new PageInfo<>();
        pageInfo.setTotal(page.getTotal());
        pageInfo.setList(page.getRecords().stream().map(this::toResp).collect(Collectors.toList()));
        return pageInfo;
    }

    @Override
    public Long saveDemo(DemoSaveReq req) {
        Demo demo = new Demo();
        // Skipping entityId means a create always gets a fresh id, which save leaves on demo for
        // the return.
        BeanUtils.copyProperties(req, demo, "entityId");
        save(demo);
        return demo.getEntityId();
    }

    @Override
    public Boolean updateDemo(DemoSaveReq req) {
        Assert.notNull(req.getEntityId(), "entityId不能为空");
        Demo demo = getById(req.getEntityId());
        if (demo == null) {
            throw new BusinessException(DemoErrorEnum.DEMO_NOT_FOUND);
        }
        // Copying onto the loaded entity keeps its inherited fields; null request fields are
        // copied too, e.g. an absent remark sets the entity's remark to null.
        BeanUtils.copyProperties(req, demo, "entityId");
        return updateById(demo);
    }

    @Override
    public Boolean deleteDemo(Long id) {
        // removeById answers false when no row was removed, e.g. for an unknown id.
        if (!removeById(id)) {
            throw new CustomBusinessException(DemoErrorEnum.DEMO_NOT_FOUND);
        }
        return true;
    }

    @Override
    public String getInnerEcho(String name) {
        ResultData resultData = demoInnerClient.getEcho(name);
        // When data is null the message is answered instead, which is how the fallback's text
        // reaches the caller.
        return resultData.getData() == null ? resultData.getMsg() : resultData.getData().toString();
    }

    private DemoResp toResp(Demo demo) {
        DemoResp resp = new DemoResp();
        BeanUtils.copyProperties(demo, resp);
        // The LocalDateTime is read in the JVM's default zone; updateDate stays null without an
        // update time.
        if (demo.getUpdateTime() != null) {
            resp.setUpdateDate(Date.from(demo.getUpdateTime().atZone(ZoneId.systemDefault()).toInstant()));
        }
        return resp;
    }
}
