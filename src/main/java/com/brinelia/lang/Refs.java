package com.brinelia.lang;

import com.brinelia.data.Receipt;
import com.brinelia.data.Record;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * 反射调用 Java 方法
 */
public class Refs {

    /**
     * A static method is called as is, an instance method on a new instance; the Record is passed
     * where the method takes one parameter. A returned Receipt is given back as it is, any other
     * value becomes the data of a successful one.
     */
    public static Receipt invoke(Method method, Record args) throws Exception {
        Object target = Modifier.isStatic(method.getModifiers()) ? null : method.getDeclaringClass().getDeclaredConstructor().newInstance();
        Object ret;
        try {
            ret = method.getParameterCount() == 1 ? method.invoke(target, args) : method.invoke(target);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
        return ret instanceof Receipt receipt ? receipt : new Receipt<Object>().ok(ret);
    }

    /**
     * path is package.Class.method.
     */
    public static Receipt invoke(String path, Record args) throws Exception {
        int dot = path.lastIndexOf('.');
        String name = path.substring(dot + 1);
        Method method = Arrays.stream(Class.forName(path.substring(0, dot)).getMethods())
                .filter(x -> x.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new NoSuchMethodException(path));
        return invoke(method, args);
    }
}
