package com.brinelia.actions;

import com.brinelia.data.Record;

import java.util.List;

/**
 * 锁存器
 */
public abstract class ILatch {
    /**
     * 设置缓存
     * @param name 名称
     * @param impl 实体
     */
    public abstract void SetCache( String name, Object impl);

    /**
     * 获取缓存
     * @param name 名称
     * @param <T> 对象
     * @return 对象
     */
    public abstract <T> T GetCache(String name);

    /**
     * 获取表缓存
     * @param code  编码
     * @return 数据
     */
    public abstract List<Record> GetTableCache(String code);

    /**
     * 设置表缓存
     * @param code  编码
     */
    public abstract void SetTableCache(String code);


    /**
     * 移除通知
     * @param key 编码
     */
    public abstract void RemoveNotice(String key);
}
