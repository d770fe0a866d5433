package com.altario.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers each posted event, on the posting thread, to every registered subscriber that has a
 * public onEvent method taking the event's type. Every instance shares one subscriber list, so the
 * new bus that each injection gets reaches the subscribers of all others.
 */
public class DefaultEventBus implements Bus {
    private static final List<Object> subscribers = new ArrayList<>();

    @Override
    public void register(Object subscriber) {
        synchronized (subscribers) {
            if (!subscribers.contains(subscriber)) {
                subscribers.add(subscriber);
            }
        }
    }

    @Override
    public void unregister(Object subscriber) {
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    @Override
    public void post(Object event) {
        List<Object> targets;
        synchronized (subscribers) {
            targets = new ArrayList<>(subscribers);
        }
        for (Object subscriber : targets) {
            for (Method method : subscriber.getClass().getMethods()) {
                if (method.getName().equals("onEvent") && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
