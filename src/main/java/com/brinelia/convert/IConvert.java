/*
 * Contract that converts an arbitrary Object to T, taking a T argument def.
 */
package com.brinelia.convert;

public interface IConvert<T> {

    T convert(Object value,T def);


}
