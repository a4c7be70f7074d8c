/*
 * A one-argument callback with no result; invoke may throw checked exceptions.
 */
package com.brinelia.lang.func;

/**
 * 一个参数、无返回值的回调
 */
@FunctionalInterface
public interface Action1<T> {
    void invoke(T t) throws Exception;
}
