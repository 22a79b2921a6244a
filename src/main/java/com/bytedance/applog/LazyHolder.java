/*
 * Holds flushed events under one lock. take hands back a copy of everything queued and empties the
 * list, so each event is taken only once.
 */
package com.bytedance.applog;

import java.util.ArrayList;

/**
 * The event queue: flushed events wait here for the sender.
 */
public final class LazyHolder {
    public static final LazyHolder INSTANCE = new LazyHolder();

    private final ArrayList<BaseEvent> events = new ArrayList<>();

    public synchronized void add(ArrayList<BaseEvent> batch) {
        events.addAll(batch);
    }

    public synchronized ArrayList<BaseEvent> take() {
        ArrayList<BaseEvent> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }
}
