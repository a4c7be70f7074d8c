/*
 * A four-argument callback that returns a value; invoke may throw checked exceptions.
 */
package com.brinelia.lang.func;

/**
 * 四个参数、有返回值的回调
 */
@FunctionalInterface
public interface Func5<T1, T2, T3, T4, R> {
    R invoke(T1 t1, T2 t2, T3 t3, T4 t4) throws Exception;
}
