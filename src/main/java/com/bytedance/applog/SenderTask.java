package com.bytedance.applog;

/**
 * 真正数据发送的Task
 */
public class SenderTask extends TaskBase {
    /**
     * One 10-second value, shared by every instance through getBuffer.
     */
    public static final long[] TIMEOUT_MS = new long[]{10 * 1000};
    public SenderQueue queue;

    public SenderTask(EventDispatcher dispatcher) {
        super(dispatcher);
        // Each sender gets its own queue with the "sender_" prefix, backed by the dispatcher's
        // provider.
        queue = new SenderQueue("sender_", dispatcher.provider);
    }

    @Override
    public long getIntervalMs() {
        SessionCache provider = dispatcher.provider;
        throw null;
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
    public long[] getBuffer() {
        return TIMEOUT_MS;
    }


    @Override
    public boolean doWork() {
        System.currentTimeMillis();
        EventDispatcher dispatcher = this.dispatcher;
        if (dispatcher.batch != null) {
            throw null;
        }
        dispatcher.getEventQueue();
        AppConfig config = this.dispatcher.config;
        throw null;
    }


}
