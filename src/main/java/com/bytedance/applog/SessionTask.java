/*
 * A repeating task that enqueues an auto "session" event every 60 000 ms. The event's params hold
 * the from value given at construction and the provider's current session id. It never stops
 * itself, and a JSON failure leads to the sender's retry delays.
 */
package com.bytedance.applog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While sessions are enabled, tracks a session event every interval, with where it was enabled
 * from.
 */
public class SessionTask extends TaskBase {
    private static final long INTERVAL = 60 * 1000;
    private final String from;

    public SessionTask(EventDispatcher dispatcher, String from) {
        super(dispatcher);
        this.from = from;
    }

    @Override
    public long getIntervalMs() {
        return INTERVAL;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getTaskName() {
        return "session";
    }

    @Override
    public long[] getRetryDelaysMs() {
        return SenderTask.RETRY_DELAYS_MS;
    }

    @Override
    public boolean doWork() {
        try {
            // The session id is null until a session start has run; JSONObject.put with a null
            // value removes the key, so session_id is then left out.
            JSONObject params = new JSONObject().put("from", from).put("session_id", dispatcher.provider.sessionId);
            EventDispatcher.enqueue(new EventData("session", true, params.toString()));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
