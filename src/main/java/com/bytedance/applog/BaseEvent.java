/*
 * Base of tracked events, holding a millisecond creation timestamp that toJson writes as "ts".
 * toString renders that JSON, or {} on failure, and fromString rebuilds a saved line as an
 * EventData.
 */
package com.bytedance.applog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent {
    public long timestamp = System.currentTimeMillis();

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("ts", timestamp);
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Reads back an event that was kept as its string.
     */
    public static BaseEvent fromString(String line) {
        try {
            JSONObject json = new JSONObject(line);
            JSONObject params = json.optJSONObject("params");
            EventData event = new EventData(json.optString("event"), json.optBoolean("auto"),
                    params != null ? params.toString() : null);
            // optLong yields 0 when "ts" is absent, so such an event keeps timestamp 0.
            event.setTimestamp(json.optLong("ts"));
            return event;
        } catch (JSONException e) {
            AppLogErrorReporter.report("bad cached event", e);
            // An unreadable line is reported, and an EventData with an empty name and no params is
            // returned, so the caller always gets an event.
            return new EventData("", false, null);
        }
    }
}
