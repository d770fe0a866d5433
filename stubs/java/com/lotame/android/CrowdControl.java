// Stand-in for Lotame's CrowdControl: behaviours are collected and, on bcp(), recorded as sent; nothing leaves the device.
package com.lotame.android;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CrowdControl {
    private final Context context;
    private final int clientId;
    private final Protocol protocol;
    private final List<String> pending = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();

    public CrowdControl(Context context, int clientId, Protocol protocol) {
        this.context = context;
        this.clientId = clientId;
        this.protocol = protocol;
    }

    public Context getContext() {
        return context;
    }

    public synchronized void add(String type, String value) {
        pending.add(type + "=" + value);
    }

    /** Collects the behaviours added since the last call, as one request would carry them. */
    public synchronized void bcp() throws IOException {
        sent.addAll(pending);
        pending.clear();
    }

    public synchronized void startSession() {
        pending.clear();
    }

    /** Stand-in only: the behaviours collected by bcp() so far, each as "type=value". */
    public synchronized List<String> getSentBehaviors() {
        return Collections.unmodifiableList(new ArrayList<>(sent));
    }

    public enum Protocol {
        HTTP, HTTPS
    }
}
