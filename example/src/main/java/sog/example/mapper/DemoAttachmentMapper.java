/*
 * MyBatis mapper for DemoAttachment rows, with the CRUD methods of BaseCrudMapper.
 */
package sog.example.mapper;

import sog.base.service.repository.mapper.BaseCrudMapper;
import sog.example.data.entity.DemoAttachment;

public interface DemoAttachmentMapper extends BaseCrudMapper<DemoAttachment> {
}
