package com.bytedance.applog;

/**
 * Runs when a page comes to the front: after the app left the foreground its session ended,
 * and a new one starts.
 */
public class ProcessTask extends SessionStartTask {

    public ProcessTask(EventDispatcher dispatcher) {
        super(dispatcher);
    }

    @Override
    public String getTaskName() {
        return "process";
    }

    @Override
    public boolean doWork() {
        // Starts a session only when none is set. Otherwise it stops without a launch event.
        if (dispatcher.provider.sessionId == null) {
            return super.doWork();
        }
        setStop(true);
        return true;
    }
}
