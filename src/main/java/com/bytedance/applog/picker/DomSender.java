/*
 * Posts the app id and the token to the picker URL. It runs every 1000 ms after a success, and
 * every 1000 ms after a failure too, because its only retry delay equals the interval. It runs
 * until setStop is called from outside.
 */
package com.bytedance.applog.picker;

import com.bytedance.applog.EventDispatcher;
import com.bytedance.applog.TaskBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the picker's token to the picker URL on each run, until it is stopped.
 */
public class DomSender extends TaskBase {
    private static final long INTERVAL = 1000;
    private final String token;

    public DomSender(EventDispatcher dispatcher, String token) {
        super(dispatcher);
        this.token = token;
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
        return "dom";
    }

    @Override
    public long[] getRetryDelaysMs() {
        // With one element, every failure count maps to this last entry, so retries never back
        // off.
        return new long[]{INTERVAL};
    }

    @Override
    public boolean doWork() {
        try {
            return post(dispatcher.config.pickerUrl, new JSONObject().put("app_id", dispatcher.config.appId).put("token", token));
        } catch (JSONException e) {
            return false;
        }
    }
}
