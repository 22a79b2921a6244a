package com.bytedance.applog;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Batches waiting to be posted, kept in the provider under keys with the queue's prefix, in the
 * order they came; a batch leaves only once the server has taken it.
 */
public class SenderQueue {
    private final String prefix;
    private final SharedPreferences prefs;
    private int count;

    public SenderQueue(String prefix, SessionCache provider) {
        this.prefix = prefix;
        this.prefs = provider.prefs;
    }

    public void add(JSONObject batch) {
        // The key is the prefix, 13-digit millis and a 6-digit counter. For example, prefix q,
        // time 42 and count 7 give q0000000000042_000007. String order is then time order, then
        // arrival order within the same millisecond.
        String key = String.format("%s%013d_%06d", prefix, System.currentTimeMillis(), count++ % 1000000);
        // commit writes synchronously, so the batch is stored before add returns.
        prefs.edit().putString(key, batch.toString()).commit();
    }

    public boolean sendAll(String url) throws JSONException {
        TreeMap<String, Object> batches = new TreeMap<>();
        // Takes only this queue's keys; the TreeMap sorts them oldest first.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                batches.put(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, Object> batch : batches.entrySet()) {
            // Stops at the first failure. That batch and every later one stay for the next call,
            // in order.
            if (!TaskBase.post(url, new JSONObject((String) batch.getValue()))) {
                return false;
            }
            // A batch is removed only after the server has taken it.
            prefs.edit().remove(batch.getKey()).commit();
        }
        return true;
    }
}
