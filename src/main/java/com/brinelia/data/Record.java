package com.brinelia.data;

import com.brinelia.lang.Json;
import com.brinelia.lang.Strings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据记录：按插入顺序保存的名值对，toString 即其 JSON 文本
 */
public class Record extends LinkedHashMap<String, Object> {

    public Record() {
    }

    public Record(String key, Object value) {
        super.put(key, value);
    }

    @Override
    public Record put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * Copies every entry of the map in; a null map adds nothing.
     */
    public Record merge(Map<?, ?> map) {
        if (map != null) map.forEach((k, v) -> super.put(String.valueOf(k), v));
        return this;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        Object value = get(key);
        return value == null ? def : value.toString();
    }

    /**
     * Walks Maps and Lists along a path whose steps are split by '.' or '/', each step may carry
     * an index, as in "choices[0].delta.content"; null when a step is missing.
     */
    public Object find(String path) {
        if (Strings.isBlank(path)) return null;
        Object current = this;
        for (String step : path.split("[./]")) {
            int bracket = step.indexOf('[');
            String name = bracket < 0 ? step : step.substring(0, bracket);
            if (!name.isEmpty()) {
                if (!(current instanceof Map<?, ?> map)) return null;
                current = map.get(name);
            }
            if (bracket >= 0) {
                int index = Integer.parseInt(step.substring(bracket + 1, step.indexOf(']', bracket)));
                if (!(current instanceof List<?> list) || index >= list.size()) return null;
                current = list.get(index);
            }
            if (current == null) return null;
        }
        return current;
    }

    /**
     * A Record is given back as it is, a Map or a JSON-object text becomes a Record, anything
     * else gives null.
     */
    public static Record parse(Object data) {
        if (data instanceof Record record) return record;
        if (data instanceof Map<?, ?> map) return new Record().merge(map);
        if (data instanceof String text && Strings.isJson(text, 1)) return Json.toObject(text, Record.class);
        return null;
    }

    @Override
    public String toString() {
        return Json.toJson(this);
    }
}
