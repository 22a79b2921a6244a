package com.bytedance.applog;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Events tracked before the dispatcher exists. Past a limit they are kept as strings.
 */
public final class EventQueue {
    private static final int LIMIT = 200;
    private static final ArrayList<BaseEvent> events = new ArrayList<>();
    public static final LinkedList<String> cachedEvents = new LinkedList<>();

    public static synchronized void add(BaseEvent event) {
        // Past 200 events, new ones go to cachedEvents as strings. drain never returns those.
        if (events.size() < LIMIT) {
            events.add(event);
        } else {
            cachedEvents.add(event.toString());
        }
    }

    /**
     * Hands the events over in order and empties the queue.
     */
    public static synchronized void drain(ArrayList<BaseEvent> into) {
        into.addAll(events);
        events.clear();
    }
}
