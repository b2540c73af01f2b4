// Stand-in do Emotecraft 2.4.12: um evento da API, com os ouvintes registrados.
package io.github.kosmx.emotes.api.events.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Event<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() {
        return listeners;
    }
}
