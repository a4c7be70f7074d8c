/*
 * A mutable pair whose public fields callers read and overwrite directly; equality stays identity.
 */
package com.brinelia.lang.func;

/**
 * 二元组
 */
public class Tuple2<T1, T2> {
    public T1 item1;
    public T2 item2;

    public Tuple2(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
