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
 * Untyped targets (Map, List, Object) give LinkedHashMap, ArrayList and Long for integral numbers.
 */
public class SerializationUtils {
    private static final SerializerFeature[] WRITE = {SerializerFeature.MapSortField, SerializerFeature.DisableCircularReferenceDetect};

    public static String toJsonString(Object value) {
        return value == null ? "null" : JSON.toJSONString(value, WRITE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.isBlank() || "null".equals(json.trim())) {
            return null;
        }
        if (isUntyped(type)) {
            return (T) plain(JSON.parse(json));
        }
        return JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> elementType) {
        if (json == null || json.isBlank() || "null".equals(json.trim())) {
            return null;
        }
        if (isUntyped(elementType)) {
            return (List<T>) plain(JSON.parse(json));
        }
        return new ArrayList<>((List<T>) JSON.parseArray(json, elementType));
    }

    private static boolean isUntyped(Class<?> type) {
        return type == Object.class || type == Map.class || type == List.class || type == Collection.class
                || type == ArrayList.class || type == LinkedHashMap.class || type == java.util.HashMap.class;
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
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        return v;
    }
}
