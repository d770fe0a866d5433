// Stand-in for Play services' tag manager DataLayer: pushed maps merge into a model that get() reads.
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {
    public static final String EVENT_KEY = "event";

    private final Map<String, Object> model = new HashMap<>();

    DataLayer() {
    }

    public void push(Map<String, Object> update) {
        model.putAll(update);
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> withEvent = new HashMap<>(update);
        withEvent.put(EVENT_KEY, eventName);
        push(withEvent);
    }

    public Object get(String key) {
        return model.get(key);
    }
}
