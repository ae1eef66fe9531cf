// Stand-in for Architectury's dev.architectury.event.Event: keeps listeners; the invoker calls them in order.
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);

    void unregister(T listener);
}
