/*
 * A one-argument callback that returns a value; invoke may throw checked exceptions.
 */
package com.brinelia.lang.func;

/**
 * 一个参数、有返回值的回调
 */
@FunctionalInterface
public interface Func2<T, R> {
    R invoke(T t) throws Exception;
}
