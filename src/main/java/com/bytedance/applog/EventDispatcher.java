package com.bytedance.applog;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Objects;

import org.json.JSONObject;

/**
 * 事件分发及发送
 */
public class EventDispatcher implements Handler.Callback, Comparator<BaseEvent> {
    public static EventDispatcher instance;

    public AppConfig config;
    public DispatcherConfig dispatcherConfig;
    public ArrayList<BaseEvent> pendingEvents;
    public EventBatch batch;
    public Handler workerHandler;
    public Application application;
    public volatile LazyHolder eventQueue;
    public SessionCache provider;
    public volatile Handler handler;
    public SessionStartTask sessionStartTask;
    public ArrayList<TaskBase> tasks;

    public ProcessTask processTask;
    public SenderTask senderTask;
    public TaskBase domTask;
    public volatile ConfigHolder idCounter;
    public SessionTask sessionTask;
    public HeaderTask headerTask;

    public EventDispatcher(Application application, AppConfig config) {
        this.application = application;
        this.config = config;
        this.dispatcherConfig = config;
        this.pendingEvents = new ArrayList<>();
        this.tasks = new ArrayList<>();
        HandlerThread thread = new HandlerThread("bd_tracker_w");
        thread.start();
        this.handler = new Handler(thread.getLooper(), this);
        this.workerHandler = handler;
        instance = this;
    }

    public static boolean isDebugMode() {
        if (instance != null) {
            return instance.config.debug;
        }
        return true;
    }

    /**
     * Before a dispatcher exists, events go to the static EventQueue; afterwards they go to
     * pendingEvents.
     */
    public static void enqueue(BaseEvent event) {
        // A zero timestamp is only reported; the event is still queued.
        if (event.timestamp == 0) {
            AppLogErrorReporter.report("U SHALL NOT PASS!", null);
        }
        EventDispatcher dispatcher = instance;
        if (dispatcher == null) {
            EventQueue.add(event);
        } else {
            // The size is read before the add, inside the lock, so the flush decision below
            // matches this exact insert.
            int count = 0;
            synchronized (dispatcher.pendingEvents) {
                count = dispatcher.pendingEvents.size();
                dispatcher.pendingEvents.add(event);
            }
            // A flush is scheduled only on every tenth event (sizes 0, 10, 20...). The first event
            // waits 300 ms so a burst can gather; later multiples flush at once.
            if (count % 10 == 0) {
                dispatcher.workerHandler.removeMessages(4);
                dispatcher.workerHandler.sendEmptyMessageDelayed(4, count == 0 ? 300 : 0);
            }
        }
    }

    /**
     * Double-checked lazy init; the field is volatile so other threads see it fully published.
     */
    public LazyHolder getEventQueue() {
        if (eventQueue == null) {
            synchronized (this) {
                LazyHolder holder = eventQueue;
                if (holder == null) {
                    holder = LazyHolder.INSTANCE;
                }
                eventQueue = holder;
            }
        }
        return eventQueue;
    }

    @Override
    public int compare(BaseEvent first, BaseEvent second) {
        // The difference is mapped to -1/0/1 instead of cast to int, because narrowing a long
        // could flip the sign.
        long diff = first.timestamp - second.timestamp;
        return diff < 0 ? -1 : diff > 0 ? 1 : 0;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Set-up on the dispatcher's thread: the provider reads its stored state.
                provider = AppLogState.sProvider = new SessionCache(application, config);
                AppLogState.sInitialized = true;
                handler.sendEmptyMessage(2);
                break;
            case 2: {
                // Tasks are added in a fixed order: session start, optional header, sender,
                // optional upload. The header and upload tasks exist only when their URLs are
                // non-empty.
                sessionStartTask = new SessionStartTask(this);
                tasks.add(sessionStartTask);
                DispatcherConfig config = getDispatcherConfig();
                if(!TextUtils.isEmpty(config.getHeaderUrl())) {
                    headerTask = new HeaderTask(this);
                    tasks.add(headerTask);
                }
                senderTask = new SenderTask(this);
                tasks.add(senderTask);
                if(!TextUtils.isEmpty(config.getUpUrl())) {
                    tasks.add(new UpTask(this));
                }
                handler.removeMessages(13);
                handler.sendEmptyMessage(13);
                // Then the events tracked before the start.
                handler.sendEmptyMessage(10);
                break;
            }
            case 13:
                // The periodic run, and the run that runTaskNow asks for: every due task runs, and
                // the next run is set for the earliest task.
            case 6: {
                handler.removeMessages(6);
                long next = Long.MAX_VALUE;
                for (TaskBase task : new ArrayList<>(tasks)) {
                    if (!task.isStop()) {
                        next = Math.min(next, task.execute());
                    }
                }
                if (next != Long.MAX_VALUE) {
                    handler.removeMessages(13);
                    handler.sendEmptyMessageDelayed(13, next - System.currentTimeMillis());
                }
                break;
            }
            case 4: {
                flushEvents((String[]) msg.obj, false);
                break;
            }
            case 7: {
                synchronized (pendingEvents) {
                    if (EventBatch.sharedMarker == null) {
                        EventBatch.sharedMarker = new EventBatch.MarkerEvent(null);
                    }
                    // One shared marker event is reused. Its timestamp is reset to 0 on each use,
                    // under the pendingEvents lock.
                    EventBatch.sharedMarker.setTimestamp(0);
                    pendingEvents.add(EventBatch.sharedMarker);
                }
                flushEvents(null, false);
                break;
            }
            case 8: {
                @SuppressWarnings("all") final ArrayList<BaseEvent> events = (ArrayList<BaseEvent>) msg.obj;
                // If the batch can't be flushed now, it is kept in the event queue for later.
                if (!flushPending(events)) {
                    getEventQueue().add(events);// 加入队列
                }
                break;
            }
            case 9: {
                TaskBase task = (TaskBase) msg.obj;
                long nextSchedule;
                // The stop flag is checked again after execute, since the task may stop itself
                // while running. A stopped task is never rescheduled.
                if(!task.isStop()) {
                    nextSchedule = task.execute();
                    if(!task.isStop()) {
                        // execute returns an absolute time, so the delay is that time minus now; a
                        // past time gives a non-positive delay and runs at once.
                        handler.sendMessageDelayed(handler.obtainMessage(9, task), nextSchedule - System.currentTimeMillis());
                    }
                }
                break;
            }
            case 10: {
                String[] eventParams = null;
                synchronized (pendingEvents) {
                    // Events queued before init are moved into pendingEvents under the lock, so no
                    // enqueue interleaves.
                    EventQueue.drain(pendingEvents);
                }
                LinkedList<String> events = EventQueue.cachedEvents;
                int count = events.size();
                if (count > 0) {
                    eventParams = new String[count];
                    events.toArray(eventParams);
                    // Cached lines are copied out and then cleared, so each one is flushed once.
                    events.clear();
                }
                flushEvents(eventParams, false);
                break;
            }
            case 11:
                // The process task is created once and reused later by clearing its stop flag.
                if(processTask == null) {
                    processTask = new ProcessTask(this);
                    tasks.add(processTask);
                } else {
                    processTask.setStop(false);
                }
                runTaskNow(processTask);
                break;
            case 12: {
                Object[] objects = (Object[]) msg.obj;
                String path = (String) objects[0];
                PendingRecord record = (PendingRecord) objects[1];
                runTaskNow(senderTask);
                if (record == null) {
                    // With no record given, a pooled one is cloned, so the pool's copy is left
                    // unchanged.
                    record = PendingRecordPool.obtain();
                    if (record != null) {
                        record = (PendingRecord) record.clone();
                    }
                }
                ArrayList<BaseEvent> pageEvents = new ArrayList<>();
                long now = System.currentTimeMillis();
                if (record != null) {
                    long duration = now - record.timestamp;
                    record.setTimestamp(now);
                    // A negative duration, e.g. after a clock change, is clamped to 0.
                    record.duration = duration >= 0 ? duration : 0;
                    // The page's time in front goes out as an event.
                    pageEvents.add(new EventData("page", true, "{\"page\":" + JSONObject.quote(path) + ",\"duration\":" + record.duration + "}"));
                }
                getEventQueue().add(pageEvents);
                break;
            }
            default:
                AppLogErrorReporter.report("U SHALL NOT PASS!", null);
        }
        return true;
    }

    public void flushEvents(String[] events, boolean directNow) {
        ArrayList<BaseEvent> saved;
        // The snapshot is taken and cleared under one lock, so concurrent enqueues land in either
        // the snapshot or the next batch, never both.
        synchronized (pendingEvents) {
            saved = (ArrayList<BaseEvent>) pendingEvents.clone();
            pendingEvents.clear();
        }
        if (events != null) {
            saved.ensureCapacity(saved.size() + events.length);
            for (String line : events) {
                saved.add(BaseEvent.fromString(line));
            }
        }
        Collections.sort(saved, this);
        Message message = handler.obtainMessage(8, saved);
        if (directNow) {
            handleMessage(message);
        } else {
            message.sendToTarget();
        }
    }

    public DispatcherConfig getDispatcherConfig() {
        return Objects.requireNonNull(dispatcherConfig);
    }

    /**
     * Answers whether the events are dealt with, so that the event queue need not keep them.
     * With the marker of case 7 the app leaves the foreground: its session ends, and what it
     * gathered goes out at once as the sender's next batch.
     */
    public final boolean flushPending(ArrayList<BaseEvent> saved) {
        if (!saved.removeIf(event -> event instanceof EventBatch.MarkerEvent)) {
            return saved.isEmpty();
        }
        provider.sessionId = null;
        if (!saved.isEmpty()) {
            batch = new EventBatch(saved);
        }
        runTaskNow(senderTask);
        return true;
    }

    /**
     * On the handler's own thread the task runs inline. From any other thread it is signalled
     * through message 6 instead, and that message is deduplicated.
     */
    public final void runTaskNow(TaskBase task) {
        if (handler == null || task == null) return;
        task.prepare();
        if (Looper.myLooper() == handler.getLooper()) {
            task.execute();
        } else {
            handler.removeMessages(6);
            handler.sendEmptyMessage(6);
        }
    }

    public int getIdCounter() {
        if (idCounter == null) {
            synchronized (this) {
                ConfigHolder holder = idCounter;
                // Lazy init under the lock; the volatile field keeps a second thread from creating
                // a second holder.
                idCounter = holder == null ? new ConfigHolder(this) : holder;
            }
        }
        return idCounter.get();
    }
}
