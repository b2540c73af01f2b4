// Stand-in do Minecraft 1.21.1: uma referência a um valor de registro.
package net.minecraft.core;

public interface Holder<T> {

    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
