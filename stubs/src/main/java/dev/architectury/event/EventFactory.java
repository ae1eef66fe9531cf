// Stand-in for Architectury's dev.architectury.event.EventFactory: events whose invoker calls every listener in order.
package dev.architectury.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {}

    // The listener interface is taken from the component type of the (empty) varargs array.
    @SafeVarargs
    public static <T> Event<T> createLoop(T... typeGetter) { return create(typeGetter, false); }

    // The first listener result that interrupts is returned; otherwise pass.
    @SafeVarargs
    public static <T> Event<T> createEventResult(T... typeGetter) { return create(typeGetter, true); }

    @SuppressWarnings("unchecked")
    private static <T> Event<T> create(T[] typeGetter, boolean results) {
        Class<?> type = typeGetter.getClass().getComponentType();
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                default -> type.getName() + " invoker";
            };
            method.setAccessible(true);
            for (T listener : listeners) {
                Object result;
                try { result = method.invoke(listener, args); }
                catch (InvocationTargetException failure) { throw failure.getCause(); }
                if (results && result instanceof EventResult event && event.interruptsFurtherEvaluation()) return event;
            }
            return results ? EventResult.pass() : null;
        });
        return new Event<>() {
            @Override public T invoker() { return invoker; }
            @Override public void register(T listener) { listeners.add(listener); }
            @Override public void unregister(T listener) { listeners.remove(listener); }
        };
    }
}
