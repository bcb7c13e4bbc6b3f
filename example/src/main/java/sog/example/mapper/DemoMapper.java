/*
 * MyBatis mapper for Demo rows, with the CRUD methods of BaseCrudMapper.
 */
package sog.example.mapper;

import sog.base.service.repository.mapper.BaseCrudMapper;
import sog.example.data.entity.Demo;

public interface DemoMapper extends BaseCrudMapper<Demo> {
}
