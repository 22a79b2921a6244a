/*
 * A one-shot task that stores a fresh random session id in the provider, enqueues an auto "launch"
 * event whose params carry that id, and stops itself. A JSON failure returns false, so execute
 * retries it with the sender's delays.
 */
package com.bytedance.applog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Starts a session: a new session id, and a launch event that carries it. It runs once.
 */
public class SessionStartTask extends TaskBase {

    public SessionStartTask(EventDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public long getIntervalMs() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getTaskName() {
        return "session_start";
    }

    @Override
    public long[] getRetryDelaysMs() {
        return SenderTask.RETRY_DELAYS_MS;
    }

    @Override
    public boolean doWork() {
        String sessionId = UUID.randomUUID().toString();
        // The id is stored before the event is built, so SessionTask reads this id from the
        // provider.
        dispatcher.provider.sessionId = sessionId;
        try {
            EventDispatcher.enqueue(new EventData("launch", true, new JSONObject().put("session_id", sessionId).toString()));
        } catch (JSONException e) {
            return false;
        }
        setStop(true);
        return true;
    }
}
