/*
 * Fastjson serializer that writes java.util.Date as yyyy-MM-dd HH:mm:ss text, or JSON null for a
 * null value.
 */
package sog.base.service.handler.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date 序列化为 yyyy-MM-dd HH:mm:ss
 */
public class DateSerializer implements ObjectSerializer {

    private static final DateSerializer INSTANCE = new DateSerializer();

    public static DateSerializer instance() {
        return INSTANCE;
    }

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        if (object == null) {
            serializer.writeNull();
            return;
        }
        // A new SimpleDateFormat is created per call because the class is not thread-safe and
        // INSTANCE is shared by all threads.
        serializer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) object));
    }
}
