package com.bytedance.applog;

/**
 * 定期上报task。
 */
public class UpTask extends TaskBase {

    /**
     * One minute, in milliseconds: 1 * 60 * 1000 = 60000.
     */
    private static final long INTERVAL = (long) (1 * 60 * 1000);


    public UpTask(EventDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public String getTaskName() {
        return "up";
    }

    @Override
    public long[] getBuffer() {
        // A fresh 60000-entry array is allocated on every call.
        return new long[60000];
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
            AppConfig appConfig = dispatcher.config;
            AppLogState.getHeaderInfo();
            throw null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
