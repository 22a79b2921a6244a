package com.bytedance.applog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Events that go out in one post, with the header.
 */
public class EventBatch {
    /**
     * The one marker that case 7 puts among the pending events when the app leaves the foreground.
     */
    public static MarkerEvent sharedMarker;

    public final List<BaseEvent> events;

    public EventBatch(List<BaseEvent> events) {
        this.events = events;
    }

    public JSONObject toJson(EventDispatcher dispatcher) throws JSONException {
        JSONArray array = new JSONArray();
        for (BaseEvent event : events) {
            // event_index is asked of the dispatcher once per event, in list order.
            array.put(event.toJson().put("event_index", dispatcher.getIdCounter()));
        }
        // The header is read when the JSON is built, not when the batch was made.
        return new JSONObject().put("header", AppLogState.getHeaderInfo()).put("event", array);
    }

    /**
     * Carries only a name. toJson is not overridden, so its JSON holds just ts.
     */
    public static class MarkerEvent extends BaseEvent {
        public final String name;

        public MarkerEvent(String name) {
            this.name = name;
        }
    }
}
