// Stand-in for the Rendator SDK: calls the handler callback that takes the event's type, with the
// event wrapped in its pb view (or the nano message itself where the callback takes that).
package com.rendator.sdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class Dispatch {

    private static final Map<String, Method> sMethods = new HashMap<String, Method>();

    private Dispatch() {
    }

    private static synchronized Method find(Class<?> handlerType, Class<?> nanoType) {
        final String key = handlerType.getName() + "/" + nanoType.getName();
        if (!sMethods.containsKey(key)) {
            Method found = null;
            for (Method m : handlerType.getMethods()) {
                final Class<?>[] p = m.getParameterTypes();
                if (p.length == 2 && (p[1] == nanoType || hasConstructor(p[1], nanoType))) {
                    found = m;
                }
            }
            sMethods.put(key, found);
        }
        return sMethods.get(key);
    }

    private static boolean hasConstructor(Class<?> wrapper, Class<?> nanoType) {
        try {
            wrapper.getConstructor(nanoType);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Delivers the event to every handler, in the order they were added. */
    static void deliver(Class<?> handlerType, Iterable<?> handlers, Object object, Object nano) {
        final Method m = find(handlerType, nano.getClass());
        if (m == null) {
            return;
        }
        try {
            final Class<?> p = m.getParameterTypes()[1];
            final Object event;
            if (p == nano.getClass()) {
                event = nano;
            } else {
                final Constructor<?> c = p.getConstructor(nano.getClass());
                event = c.newInstance(nano);
            }
            for (Object h : handlers) {
                m.invoke(h, object, event);
            }
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot deliver " + nano.getClass().getName(), e);
        }
    }
}
