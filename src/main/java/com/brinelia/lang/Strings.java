package com.brinelia.lang;

import com.alibaba.fastjson2.JSON;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 字符串工具
 */
public class Strings {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean hasValue(String text) {
        return !isBlank(text);
    }

    /**
     * kind 1 asks for a JSON object, 2 for a JSON array.
     */
    public static boolean isJson(String text, int kind) {
        if (isBlank(text)) return false;
        String json = text.trim();
        if (kind == 1) return json.startsWith("{") && JSON.isValidObject(json);
        if (kind == 2) return json.startsWith("[") && JSON.isValidArray(json);
        return false;
    }

    /**
     * Puts the value of each ${name} found in the map into the text; a name not in the map stays
     * as it is.
     */
    public static String mapping(String template, Map<?, ?> values) {
        if (template == null || values == null) return template;
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = values.containsKey(name) ? Core.toString(values.get(name)) : matcher.group();
            matcher.appendReplacement(text, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(text);
        return text.toString();
    }

    /**
     * Joins the items with the separator, each wrapped in around.
     */
    public static String ArrayToString(List<String> items, String separator, String around) {
        return items.stream().map(x -> around + x + around).collect(Collectors.joining(separator));
    }
}
