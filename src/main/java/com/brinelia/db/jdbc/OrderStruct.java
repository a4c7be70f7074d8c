/*
 * Mutable sort item with public fields and defaults: od "asc", index 0, alias null, fixed false;
 * the one-argument constructor sets only key.
 */
package com.brinelia.db.jdbc;

/**
 * 排序结构
 */
public class OrderStruct {
    /**
     * 排序的字段
     */
    public String key;
    /**
     * 排序的顺序
     */
    public String od = "asc";
    /**
     * 序号
     */
    public int index = 0;

    /**
     * 别名
     */
    public String alias = null;
    /**
     * 固定顺序
     */
    public boolean fixed = false;

    public OrderStruct() {}
    public OrderStruct(String key){this.key = key;}

}
