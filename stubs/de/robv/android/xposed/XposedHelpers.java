/*
 * Stand-in for the Xposed API (the host that loads modules is not here): the reflection helpers,
 * done for real, and findAndHookMethod, which resolves the method and records the hook so that
 * whoever plays the host can run it.
 */
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XposedHelpers {
    /** The hooks recorded so far, by method. */
    public static final Map<Member, List<XC_MethodHook>> hooks = new LinkedHashMap<>();

    private XposedHelpers() {
    }

    public static final class ClassNotFoundError extends Error {
        ClassNotFoundError(Throwable cause) {
            super(cause);
        }
    }

    /** A nested class may be written with dots: the last dots are taken as '$' in turn until a class is found. */
    public static Class<?> findClass(String className, ClassLoader classLoader) {
        ClassLoader loader = classLoader == null ? XposedHelpers.class.getClassLoader() : classLoader;
        ClassNotFoundException first = null;
        for (String name = className; ; ) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                if (first == null) first = e;
                int dot = name.lastIndexOf('.');
                if (dot < 0) throw new ClassNotFoundError(first);
                name = name.substring(0, dot) + '$' + name.substring(dot + 1);
            }
        }
    }

    /** The last argument is the hook; the others are parameter types, as classes or class names. */
    public static synchronized XC_MethodHook findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        // Only records the hook, looking in superclasses too, and returns the callback; Xposed
        // hooks the method itself, looks in clazz alone and returns an Unhook.
        XC_MethodHook callback = (XC_MethodHook) parameterTypesAndCallback[parameterTypesAndCallback.length - 1];
        Class<?>[] types = new Class<?>[parameterTypesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) {
            Object type = parameterTypesAndCallback[i];
            types[i] = type instanceof Class ? (Class<?>) type : findClass((String) type, clazz.getClassLoader());
        }
        Method method = findMethod(clazz, methodName, types);
        hooks.computeIfAbsent(method, m -> new ArrayList<>()).add(callback);
        return callback;
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?>[] types) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + name + Arrays.toString(types));
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + name);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static void setStaticBooleanField(Class<?> clazz, String fieldName, boolean value) {
        try {
            findField(clazz, fieldName).setBoolean(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(obj.getClass(), obj, methodName, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        return invoke(clazz, null, methodName, args);
    }

    /**
     * Calls the first declared match and wraps what it throws in IllegalStateException; Xposed
     * picks the best match and throws InvocationTargetError.
     */
    private static Object invoke(Class<?> clazz, Object obj, String name, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(obj, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + name);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            if (args[i] != null && !type.isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        if (type == byte.class) return Byte.class;
        return Short.class;
    }
}
