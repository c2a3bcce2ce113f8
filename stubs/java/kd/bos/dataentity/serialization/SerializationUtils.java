// Stand-in of the host platform (JSON serialization), for running the plugins here.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Plain JSON through fastjson: beans by their properties, map keys sorted (deterministic text), no "$ref".
 * Untyped targets (Map, List) give LinkedHashMap, ArrayList and Long for integral numbers.
 */
public class SerializationUtils {
    private static final SerializerFeature[] WRITE = {SerializerFeature.MapSortField, SerializerFeature.DisableCircularReferenceDetect};

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, WRITE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == Map.class || type == List.class) {
            return (T) plain(JSON.parse(json));
        }
        return JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> elementType) {
        return new ArrayList<>((List<T>) JSON.parseArray(json, elementType));
    }

    /** fastjson's parsed tree as LinkedHashMap / ArrayList / Long. */
    private static Object plain(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), plain(x)));
            return out;
        }
        if (v instanceof Collection<?> c) {
            List<Object> out = new ArrayList<>(c.size());
            c.forEach(x -> out.add(plain(x)));
            return out;
        }
        if (v instanceof Integer i) {
            return i.longValue();
        }
        return v;
    }
}
