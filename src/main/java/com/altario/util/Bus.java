package com.altario.util;

/** Hands posted events to the registered subscribers' public onEvent methods. */
public interface Bus {
    void register(Object subscriber);

    void unregister(Object subscriber);

    void post(Object event);
}
