/*
 * A two-argument callback with no result; invoke may throw checked exceptions.
 */
package com.brinelia.lang.func;

/**
 * 两个参数、无返回值的回调
 */
@FunctionalInterface
public interface Action2<T1, T2> {
    void invoke(T1 t1, T2 t2) throws Exception;
}
