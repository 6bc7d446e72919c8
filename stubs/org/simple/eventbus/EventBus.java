// Stand-in for the event bus library's EventBus (not served by any registry): delivers an event
// posted with a tag to every registered object's @Subscriber method with that tag whose parameter
// type accepts the event.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventBus {

    private static final String TAG = "EventBus";

    private static final EventBus DEFAULT = new EventBus();

    /** Subscriber methods of every registered object, by object identity. */
    private final Map<Object, List<Method>> registered = new IdentityHashMap<>();

    /** Subscriber methods found per class, so each class is scanned once. */
    private final Map<Class<?>, List<Method>> methodCache = new HashMap<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    /**
     * Registers the object's @Subscriber methods (declared in its class or a superclass of the
     * app). Registering an object twice has no further effect; objects without any are accepted.
     */
    public void register(Object subscriber) {
        if (subscriber == null) return;
        synchronized (this) {
            if (registered.containsKey(subscriber)) return;
            registered.put(subscriber, findMethods(subscriber.getClass()));
        }
    }

    public void unregister(Object subscriber) {
        if (subscriber == null) return;
        synchronized (this) {
            registered.remove(subscriber);
        }
    }

    /**
     * Delivers the event to every registered method whose tag equals the given one and whose
     * parameter type accepts the event (primitive parameters take their boxed values), on the main
     * thread: posted to the main looper, also when the event is posted from the main thread.
     */
    public void post(final Object event, String tag) {
        List<Object> targets = new ArrayList<>();
        List<Method> methods = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Object, List<Method>> entry : registered.entrySet()) {
                for (Method method : entry.getValue()) {
                    if (method.getAnnotation(Subscriber.class).tag().equals(tag)
                            && accepts(method.getParameterTypes()[0], event)) {
                        targets.add(entry.getKey());
                        methods.add(method);
                    }
                }
            }
        }
        for (int i = 0; i < targets.size(); i++) {
            final Object target = targets.get(i);
            final Method method = methods.get(i);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // An object unregistered after the post (e.g. a destroyed activity) is skipped.
                    if (isRegistered(target)) {
                        invoke(target, method, event);
                    }
                }
            });
        }
    }

    private synchronized boolean isRegistered(Object target) {
        return registered.containsKey(target);
    }

    private static void invoke(Object target, Method method, Object event) {
        try {
            method.invoke(target, event);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "subscriber " + method + " failed", e.getCause());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            Log.e(TAG, "cannot call " + method, e);
        }
    }

    private static boolean accepts(Class<?> type, Object event) {
        if (event == null) return !type.isPrimitive();
        return box(type).isInstance(event);
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    /**
     * Collects the one-parameter @Subscriber methods of the class and its superclasses, of any
     * visibility, stopping at the platform's and libraries' classes (reflecting those could need
     * classes absent at run time). A method overridden in a subclass is taken once.
     */
    private synchronized List<Method> findMethods(Class<?> clazz) {
        List<Method> cached = methodCache.get(clazz);
        if (cached != null) return cached;

        List<Method> result = new ArrayList<>();
        Set<String> overridable = new HashSet<>();
        for (Class<?> c = clazz; c != null && !isSystemClass(c.getName()); c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isBridge() || method.isSynthetic()) continue;
                if (method.getAnnotation(Subscriber.class) == null) continue;
                if (method.getParameterTypes().length != 1) continue;
                if (!Modifier.isPrivate(method.getModifiers())) {
                    String signature = method.getName() + "(" + method.getParameterTypes()[0].getName() + ")";
                    if (!overridable.add(signature)) continue;
                }
                method.setAccessible(true);
                result.add(method);
            }
        }
        methodCache.put(clazz, result);
        return result;
    }

    private static boolean isSystemClass(String name) {
        return name.startsWith("java.") || name.startsWith("javax.")
                || name.startsWith("android.") || name.startsWith("androidx.");
    }
}
