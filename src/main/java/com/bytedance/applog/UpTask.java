package com.bytedance.applog;

/**
 * 定期上报task。
 */
public class UpTask extends TaskBase {

    /**
     * One minute, in milliseconds: 1 * 60 * 1000 = 60000.
     */
    private static final long INTERVAL = 1 * 60 * 1000;


    public UpTask(EventDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public String getTaskName() {
        return "up";
    }

    @Override
    public long[] getRetryDelaysMs() {
        // After a failure the report is tried again an interval later.
        return new long[]{INTERVAL};
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public long getIntervalMs() {
        return INTERVAL;
    }

    @Override
    public boolean doWork() {
        // Any exception is printed and reported as a failed run by returning false.
        try {
            return post(dispatcher.config.getUpUrl(), AppLogState.getHeaderInfo());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
