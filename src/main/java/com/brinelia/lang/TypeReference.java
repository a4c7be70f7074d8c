/*
 * Captures T from a subclass's generic declaration through Types.getTypeArgument, so the generic
 * type stays available at runtime despite erasure.
 */
package com.brinelia.lang;

import java.lang.reflect.Type;

public abstract class TypeReference<T> implements Type {
    private final Type type;
    public TypeReference() {
        this.type  = Types.getTypeArgument(this.getClass());
    }

    public Type getType(){
        return this.type;
    }

    public String getName(){
        return ((Class)this.type).getName();
    }

    @Override
    public String toString(){
        return this.type.toString();
    }
}
