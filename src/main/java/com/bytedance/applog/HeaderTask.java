/*
 * Posts the header info to the header URL, retrying with the sender's delays until a post
 * succeeds, and then stops itself for good.
 */
package com.bytedance.applog;

/**
 * Posts the header to the header URL until the server has taken it.
 */
public class HeaderTask extends TaskBase {

    public HeaderTask(EventDispatcher dispatcher) {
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
        return "header";
    }

    @Override
    public long[] getRetryDelaysMs() {
        return SenderTask.RETRY_DELAYS_MS;
    }

    @Override
    public boolean doWork() {
        // A failed post returns false, so execute schedules a retry; only success reaches setStop.
        if (!post(dispatcher.getDispatcherConfig().getHeaderUrl(), AppLogState.getHeaderInfo())) {
            return false;
        }
        setStop(true);
        return true;
    }
}
