/*
 * Pull-based element stream that must also be closed; callers read with hasNext and next, and
 * getPosition reports progress.
 */
package com.brinelia.db.jdbc;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * 数据流处理器
 *
 * @param <T> 元素类型
 */
public interface Cursor<T> extends Iterator<T>, AutoCloseable  {

    @Override
    boolean hasNext();

    @Override
    T next();

    /**
     * Consumes only the elements not yet read and does not close the cursor afterwards.
     */
    default void forEach(Consumer<? super T> action){
        while(this.hasNext()){
            action.accept(this.next());
        }
    };

    @Override
    void close();

    long getPosition();

    boolean isClosed();

    /**
     * The default does nothing and returns this so calls can be chained; setCheck works the same
     * way.
     */
    default Cursor<T> setTimeout(long timeoutInMillisecond) { return this; }

    default Cursor<T> setCheck(boolean timeoutCheck, boolean threadCheck) { return this; }



}
