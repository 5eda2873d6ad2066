package com.sytarex.utils;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers. A method is found by name among the declared methods of the class and its
 * super classes, and by arguments that fit its parameters (boxed values fit primitive ones); it is
 * called even when it is not public.
 */
public class JavaCalls {
    private static final String LOG_TAG = "JavaCalls";

    /**
     * Calls an instance method. Any failure is logged and gives null.
     */
    public static Object callMethod(Object target, String methodName, Object... args) {
        try {
            return invoke(target.getClass(), target, methodName, args);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed call " + methodName + " on " + target, e);
            return null;
        }
    }

    /**
     * Calls a static method. NoSuchMethodException when none fits; an exception thrown by the
     * method itself is rethrown as it is.
     */
    public static Object callStaticMethodOrThrow(Class<?> clazz, String methodName, Object... args)
            throws Exception {
        return invoke(clazz, null, methodName, args);
    }

    private static Object invoke(Class<?> clazz, Object target, String methodName, Object[] args)
            throws Exception {
        if (args == null) {
            args = new Object[0];
        }
        Method method = findMethod(clazz, methodName, args);
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw e;
        }
    }

    private static Method findMethod(Class<?> clazz, String methodName, Object[] args)
            throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && fits(m.getParameterTypes(), args)) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? box(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == char.class) return Character.class;
        return Void.class;
    }
}
