/*
 * An UpdateWrapper whose set calls collect column/value pairs into an insertion-ordered map
 * instead of building SET SQL. The JSON update methods read that map as ew.updateMap.
 */
package sog.base.service.handler.mybatisplus;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateJsonWrapper<T> extends UpdateWrapper {
    private Map<String, Object> updateMap = new LinkedHashMap<>();

    public UpdateJsonWrapper() {
        super();
    }

    public Map<String, Object> getUpdateMap() {
        return updateMap;
    }

    /**
     * SQL SET 字段对象
     */
    public UpdateJsonWrapper set(String column, Object val) {
        updateMap.put(column, val);
        return this;
    }


    /**
     * SQL SET 字段对象
     */
    @Override
    public UpdateWrapper set(boolean condition, Object column, Object val) {
        // The conditional overload also writes into updateMap and skips the entry when condition
        // is false; column must be a String or the cast fails.
        return condition ? set((String) column, val) : this;
    }

}
