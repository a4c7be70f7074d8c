package com.brinelia.lang;

import com.alibaba.fastjson2.JSON;

/**
 * JSON 转换（fastjson2）
 */
public class Json {

    /**
     * A String is already text and comes back unchanged.
     */
    public static String toJson(Object value) {
        if (value instanceof String text) return text;
        return JSON.toJSONString(value);
    }

    /**
     * Text that cannot be read as the type gives null.
     */
    public static <T> T toObject(String json, Class<T> type) {
        try {
            return JSON.parseObject(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T toObject(String json, TypeReference<T> type) {
        try {
            return JSON.parseObject(json, type.getType());
        } catch (Exception e) {
            return null;
        }
    }
}
