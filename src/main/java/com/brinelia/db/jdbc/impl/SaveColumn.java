/*
 * Turns a comma-separated column expression into a keep list and a delete list, then applies it to
 * a Map or to an object converted by Record.parse. A name with a "!" or "#" prefix goes to the
 * delete list and every other name to the keep list. When the keep list is non-empty only those
 * columns are returned, and the delete list is ignored. Otherwise the delete list is removed from
 * the data.
 */
package com.brinelia.db.jdbc.impl;

import com.brinelia.data.Record;
import com.brinelia.lang.Collections;
import com.brinelia.lang.Core;
import com.brinelia.lang.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据保存时的表达式规则解析
 * 支持三种格式：
 * - "字段名": 匹配相应字段
 * - "#": 删除字段（只保留其他所有字段）
 * - "!": 删除字段（删除时的默认前缀）
 */
public class SaveColumn {
    /**
     * 过虑字段
     */
    public List<String> Deletes;
    /**
     * 保留字段
     */
    public List<String> Matchs;

    /**
     * 构造函数，解析表达式规则
     *
     * @param columns 字段表达式，多个用逗号分隔
     */
    public SaveColumn(String columns) {
        if (Strings.hasValue(columns)) {
            // Entries are split on commas and deduplicated but not trimmed, so "a, b" yields "a"
            // and " b".
            List<String> cs = Collections.distinct(Collections.toList(columns.split(",")));
            cs.forEach(x -> {
                if (x.startsWith("!") || x.startsWith("#")) // 过滤
                {
                    if (Core.isEmpty(Deletes))
                        Deletes = new ArrayList<>();
                    // Every "!" and "#" is removed, not just the prefix: "!pwd" becomes "pwd" and
                    // "#age" becomes "age".
                    Deletes.add(x.replace("!", "").replace("#", ""));
                } else {
                    if (Core.isEmpty(Matchs))
                        Matchs = new ArrayList<>();
                    Matchs.add(x);
                }
            });
        }
    }
    /**
     * 数据裁剪，根据字段表达式过滤或保留指定字段
     * 支持三种格式：
     * - "字段名": 匹配相应字段
     * - "#": 删除字段（只保留其他所有字段）
     * - "!": 删除字段（删除时的默认前缀）
     *
     * @param data 源数据对象
     * @param columns 字段表达式，支持三种格式
     * @return 处理后的字段映射
     */
    public static Map<String, Object> clip(Object data, String columns) {
        if (data == null)
            return null;
        // With a blank expression the Map is returned as it is, or the object is converted through
        // Record.parse.
        if (Strings.isBlank(columns))
            return data instanceof Map? (Map<String, Object>)data : Record.parse(data);
        SaveColumn sc = new SaveColumn(columns);
        // Keep rules win: for "id,!pwd" only id is returned and pwd is never looked at.
        if (!Core.isEmpty(sc.Matchs)) {
            if (data instanceof Map) {
                Map raw= (Map)data;
                HashMap<String, Object> ret = new HashMap<String, Object>();
                sc.Matchs.forEach(x -> {
                    // The value is looked up under the key that haveKey returns, but stored under
                    // the name as written in the expression; a blank key skips that column.
                    String key = Collections.haveKey(raw, x);
                    if (Strings.isBlank(key)) return;
                    ret.put(x, raw.get(key));
                });
                return ret;
            }
            Record raw = Record.parse(data);
            HashMap<String, Object> ret = new HashMap<String, Object>();
            sc.Matchs.forEach(x -> {
                String key = Collections.haveKey(raw, x);
                if (Strings.isBlank(key)) return;
                ret.put(x, raw.get(key));
            });
            return ret;
        }
        if (!Core.isEmpty(sc.Deletes)) {
            if (data instanceof Map) {
                Map raw = (Map)data;
                // Keys are removed from the caller's own map, and that same map is returned.
                if(sc.Deletes!=null)sc.Deletes.forEach(x -> raw.remove(x));
                return raw;
            }
            Record raw = Record.parse(data);
            if(sc.Deletes!=null)sc.Deletes.forEach(x -> raw.remove(x));
            return raw;
        }
        return data instanceof Map? (Map<String, Object>)data : Record.parse(data);
    }
}
