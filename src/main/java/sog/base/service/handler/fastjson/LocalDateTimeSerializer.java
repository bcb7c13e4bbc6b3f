/*
 * Fastjson serializer that writes LocalDateTime as yyyy-MM-dd HH:mm:ss text, or JSON null for a
 * null value.
 */
package sog.base.service.handler.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * LocalDateTime 序列化为 yyyy-MM-dd HH:mm:ss
 */
public class LocalDateTimeSerializer implements ObjectSerializer {

    private static final LocalDateTimeSerializer INSTANCE = new LocalDateTimeSerializer();

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every call.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static LocalDateTimeSerializer instance() {
        return INSTANCE;
    }

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        if (object == null) {
            serializer.writeNull();
            return;
        }
        // Seconds are kept and fractions dropped: 2024-03-05T09:07:30.5 is written as "2024-03-05
        // 09:07:30".
        serializer.write(((LocalDateTime) object).format(FORMATTER));
    }
}
