// Stand-in for ManasCore's io.github.manasmods.manascore.network.api.util.Changeable: a mutable value handed to event listeners.
package io.github.manasmods.manascore.network.api.util;

public final class Changeable<T> {
    private T value;

    private Changeable(T value) { this.value = value; }

    public static <T> Changeable<T> of(T value) { return new Changeable<>(value); }

    public T get() { return value; }

    public void set(T value) { this.value = value; }
}
