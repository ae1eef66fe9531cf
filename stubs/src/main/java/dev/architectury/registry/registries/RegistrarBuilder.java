// Stand-in for Architectury's dev.architectury.registry.registries.RegistrarBuilder: builds a new working registrar.
package dev.architectury.registry.registries;

public final class RegistrarBuilder<T> {
    RegistrarBuilder() {}

    public RegistrarBuilder<T> syncToClients() { return this; }

    public Registrar<T> build() { return new RegistrarManager.Simple<>(); }
}
