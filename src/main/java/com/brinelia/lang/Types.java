package com.brinelia.lang;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 类型工具
 */
public class Types {

    /**
     * The first type argument of the class's generic superclass.
     */
    public static Type getTypeArgument(Class<?> type) {
        return ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
