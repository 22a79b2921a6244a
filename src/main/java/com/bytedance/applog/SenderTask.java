package com.bytedance.applog;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * 真正数据发送的Task
 */
public class SenderTask extends TaskBase {
    /**
     * One 10-second value, shared by every instance through getRetryDelaysMs.
     */
    public static final long[] RETRY_DELAYS_MS = new long[]{10 * 1000};
    public SenderQueue queue;

    public SenderTask(EventDispatcher dispatcher) {
        super(dispatcher);
        // Each sender gets its own queue with the "sender_" prefix, backed by the dispatcher's
        // provider.
        queue = new SenderQueue("sender_", dispatcher.provider);
    }

    @Override
    public long getIntervalMs() {
        return dispatcher.provider.sendIntervalMs;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getTaskName() {
        return "sender";
    }

    @Override
    public long[] getRetryDelaysMs() {
        return RETRY_DELAYS_MS;
    }


    @Override
    public boolean doWork() {
        try {
            // The batch of case 7 goes first, then what waits in the event queue; each stays in
            // the sender's queue until it is posted.
            if (dispatcher.batch != null) {
                queue.add(dispatcher.batch.toJson(dispatcher));
                dispatcher.batch = null;
            }
            ArrayList<BaseEvent> events = dispatcher.getEventQueue().take();
            if (!events.isEmpty()) {
                queue.add(new EventBatch(events).toJson(dispatcher));
            }
            return queue.sendAll(dispatcher.config.sendUrl);
        } catch (JSONException e) {
            AppLogErrorReporter.report("sender", e);
            return false;
        }
    }


}
