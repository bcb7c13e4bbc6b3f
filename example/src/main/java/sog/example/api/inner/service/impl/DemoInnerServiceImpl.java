/*
 * Answers the inner echo by joining the name with the login user's name and the traceId from the
 * logging MDC, e.g. "bob,user=li,traceId=T1"; a missing MDC entry prints as null.
 */
package sog.example.api.inner.service.impl;

import org.slf4j.MDC;
import org.springframework.stereotype.Service;

import sog.base.service.service.AbstractCrudService;
import sog.base.service.utils.LoginUserUtils;
import sog.example.api.inner.service.DemoInnerService;
import sog.example.data.entity.Demo;
import sog.example.mapper.DemoMapper;

@Service
public class DemoInnerServiceImpl extends AbstractCrudService<DemoMapper, Demo> implements DemoInnerService {

    @Override
    public String getEcho(String name) {
        return name + ",user=" + LoginUserUtils.getLoginUser().getUserName() + ",traceId=" + MDC.get("traceId");
    }
}
