package sog.base.service.repository.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import sog.base.service.handler.mybatisplus.UpdateJsonWrapper;

/**
 * 业务mapper基类：在BaseMapper之外提供JSON列按字段查询和更新的方法（由MethodSqlInjector注入）
 */
public interface BaseCrudMapper<T> extends BaseMapper<T> {

    /**
     * 按ew.select中的字段，从column列的JSON中取值
     */
    List<T> getJsonData(@Param("column") String column, @Param(Constants.WRAPPER) Wrapper<T> queryWrapper);

    /**
     * 按ew.select中的字段，从ext_data列的JSON中取值
     */
    List<T> getExtData(@Param(Constants.WRAPPER) Wrapper<T> queryWrapper);

    /**
     * 将ew.set的键值写入column列的JSON中
     */
    int updateJsonData(@Param("column") String column, @Param(Constants.WRAPPER) UpdateJsonWrapper<T> updateWrapper);

    /**
     * 将ew.set的键值写入ext_data列的JSON中
     */
    int updateExtData(@Param(Constants.WRAPPER) UpdateJsonWrapper<T> updateWrapper);
}
