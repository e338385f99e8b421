/*
 * Stand-in for the plug-in framework's reflection helper (outside code, not served under this
 * name): hands the work on to Apache Commons Lang, which matches boxed arguments to primitive
 * parameters.
 */
package com.dralerio.droidplugin.reflect;

import org.apache.commons.lang3.reflect.ConstructorUtils;

import java.lang.reflect.InvocationTargetException;

public class MethodUtils {

    public static <T> T invokeConstructor(Class<T> cls, Object... args) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, InstantiationException {
        return ConstructorUtils.invokeConstructor(cls, args);
    }

    public static Object invokeMethod(Object object, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return org.apache.commons.lang3.reflect.MethodUtils.invokeMethod(object, methodName, args);
    }
}
