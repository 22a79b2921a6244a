package com.bytedance.applog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event with its name and its parameters as a JSON string; auto marks the SDK's own events.
 */
public class EventData extends BaseEvent {
    public final String event;
    public final boolean auto;
    public final String params;

    public EventData(String event, boolean auto, String params) {
        this.event = event;
        this.auto = auto;
        this.params = params;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson().put("event", event).put("auto", auto);
        // params must be a JSON object string. Anything else makes toJson throw, and toString then
        // gives {}.
        return params != null ? json.put("params", new JSONObject(params)) : json;
    }
}
