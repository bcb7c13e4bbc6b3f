package sog.base.service.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import sog.base.service.repository.mapper.BaseCrudMapper;

/**
 * 业务服务基类，由ServiceImpl提供通用CRUD
 */
public abstract class AbstractCrudService<M extends BaseCrudMapper<T>, T> extends ServiceImpl<M, T> {
}
