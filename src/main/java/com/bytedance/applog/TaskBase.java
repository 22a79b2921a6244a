package com.bytedance.applog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A job of the dispatcher, run on its thread. execute runs doWork when it is due and answers
 * the time of the next run: an interval after a success, a retry delay after a failure.
 */
public abstract class TaskBase {
    public final EventDispatcher dispatcher;
    /**
     * 0 at first, so a new task is due on its first execute.
     */
    private long nextTime;
    private int failures;
    private volatile boolean stop;

    public TaskBase(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public abstract long getIntervalMs();

    public abstract boolean isEnabled();

    public abstract String getTaskName();

    /**
     * The delays after one, two... failures in a row; the last one repeats.
     */
    public abstract long[] getRetryDelaysMs();

    public abstract boolean doWork();

    /**
     * Returns when the task next wants to run. Calling early returns that same time and does
     * nothing.
     */
    public final long execute() {
        // The time is read once, before doWork, so the next run counts from the start of this one.
        long now = System.currentTimeMillis();
        // A stopped or disabled task keeps its old nextTime.
        if (stop || !isEnabled() || now < nextTime) {
            return nextTime;
        }
        boolean done;
        try {
            done = doWork();
        } catch (Exception e) {
            AppLogErrorReporter.report("task " + getTaskName() + " failed", e);
            done = false;
        }
        if (done) {
            failures = 0;
            nextTime = now + getIntervalMs();
        } else {
            long[] delays = getRetryDelaysMs();
            // With delays {1000, 5000}, the first failure waits 1000 and every later one 5000. A
            // success resets the count. The array must not be empty.
            nextTime = now + delays[Math.min(failures++, delays.length - 1)];
        }
        return nextTime;
    }

    /**
     * Makes the task due now.
     */
    public void prepare() {
        // Does not clear stop, so a stopped task stays idle.
        nextTime = 0;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public boolean isStop() {
        return stop;
    }

    /**
     * Posts the JSON body; the collection server answers {"message":"success"} to what it keeps.
     */
    protected static boolean post(String url, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // String.valueOf turns a null body into the text null.
                out.write(String.valueOf(body).getBytes(StandardCharsets.UTF_8));
            }
            // Any code other than 200 fails without a report.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(answer);
            }
            // A 200 whose body lacks message "success" also fails. A body that is not JSON is
            // reported.
            return "success".equals(new JSONObject(answer.toString("UTF-8")).optString("message"));
        } catch (Exception e) {
            AppLogErrorReporter.report("post to " + url + " failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
