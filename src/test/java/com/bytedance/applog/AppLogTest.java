/*
 * Robolectric tests of the analytics state and its dispatcher: events tracked before and after
 * init, the pre-start queue limit, retries after a failed post, the state getters before and after
 * init, session, header, up and picker tasks, and page and foreground events. Each test posts to a
 * local CollectionServer and reads what it received, moving Robolectric's clock and real time
 * together until a condition holds. Setup empties the static queues and routes SDK errors into a
 * list. Teardown quits the dispatcher's looper and nulls the static state so the next test starts
 * uninitialised.
 */
package com.bytedance.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    private final List<String> errors = new ArrayList<>();
    private CollectionServer server;
    private AppConfig config;
    private Application application;

    @Before
    public void setUp() throws IOException {
        // The queues are static: other tests leave events in them.
        LazyHolder.INSTANCE.take();
        // Draining into a throwaway list empties the pre-start queue; cachedEvents holds what
        // overflowed it, so it is cleared too.
        EventQueue.drain(new ArrayList<>());
        EventQueue.cachedEvents.clear();
        server = new CollectionServer();
        application = RuntimeEnvironment.getApplication();
        config = new AppConfig("app-1", "store");
        config.sendUrl = server.url("/send");
        // A 200 ms send interval keeps each await short; every /send post lands on the local
        // server.
        config.sendIntervalMs = 200;
        // An app's own logger hears the SDK's errors.
        LogHelper.logger = (tag, message, t) -> errors.add(message);
    }

    @After
    public void tearDown() {
        // Quitting the dispatcher handler's looper stops its queued work; the static fields are
        // then reset so the next test's init starts from nothing.
        if (EventDispatcher.instance != null) {
            EventDispatcher.instance.handler.getLooper().quit();
        }
        EventDispatcher.instance = null;
        AppLogState.sDispatcher = null;
        AppLogState.sConfig = null;
        AppLogState.sProvider = null;
        AppLogState.sInitialized = false;
        AppLogState.sApplication = null;
        server.close();
    }

    private void start() {
        // The test treats init as finishing later, so the helper waits for isInitialized before a
        // test goes on.
        AppLogState.init(application, config);
        await(AppLogState::isInitialized);
    }

    /**
     * The dispatcher's delays run on Robolectric's clock and its tasks on the real one: both move.
     */
    static void await(BooleanSupplier condition) {
        // At most 150 rounds of 100 ms, about 15 s on both clocks; the assert after the loop fails
        // the test if the condition never held.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            pass(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void pass(long millis) {
        // The Robolectric clock moves first so delayed messages fall due, then the real sleep lets
        // the dispatcher's thread run them.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than cutting the wait short.
            throw new AssertionError(e);
        }
    }

    /**
     * Every event the server got at the path, each with the header of its post.
     */
    private List<JSONObject> events(String path) {
        List<JSONObject> events = new ArrayList<>();
        try {
            // Each post body is a JSON object with an event array and a header; the header is
            // copied into every event so tests can check both.
            for (String body : server.bodies(path)) {
                JSONObject post = new JSONObject(body);
                JSONArray array = post.getJSONArray("event");
                for (int i = 0; i < array.length(); i++) {
                    events.add(array.getJSONObject(i).put("header", post.getJSONObject("header")));
                }
            }
        } catch (JSONException e) {
            // A body that is not the expected JSON fails the test.
            throw new AssertionError(e);
        }
        return events;
    }

    private List<JSONObject> named(String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events("/send")) {
            // optString gives an empty string for a missing name, so named("") also matches events
            // that have no event field.
            if (event.optString("event").equals(name)) {
                found.add(event);
            }
        }
        return found;
    }

    @Test
    public void trackedEventsReachTheServerOnce() throws Exception {
        // Tracked before init: it is held and sent once init completes.
        AppLogState.trackEvent("before_start", new JSONObject().put("a", 1));
        start();
        AppLogState.trackEvent("after_start", new JSONObject().put("b", 2));
        // An empty name with null params logs an error, yet is still sent, as the await below
        // expects one such event.
        AppLogState.trackEvent("", null);

        await(() -> named("before_start").size() == 1 && named("after_start").size() == 1 && named("").size() == 1);
        JSONObject after = named("after_start").get(0);
        assertEquals(2, after.getJSONObject("params").getInt("b"));
        assertEquals("app-1", after.getJSONObject("header").getString("app_id"));
        assertEquals("store", after.getJSONObject("header").getString("channel"));
        // The error reaches the app's logger installed in setUp.
        assertTrue(errors.contains("eventName is empty"));

        AppLogState.trackEvent("later", null);
        await(() -> named("later").size() == 1);
        // A later send does not resend after_start: events already posted leave the queue.
        assertEquals(1, named("after_start").size());
    }

    @Test
    public void eventsPastTheQueueLimitAreKeptAsStringsAndStillSent() throws Exception {
        // Events 0 to 200 are 201 in all; the queue takes 200 and the one past it lands in
        // cachedEvents.
        for (int i = 0; i <= 200; i++) {
            AppLogState.trackEvent("early", new JSONObject().put("i", i));
        }
        assertEquals(1, EventQueue.cachedEvents.size());
        start();
        await(() -> named("early").size() == 201);
        // After start the cached event is sent too and the cache is emptied.
        assertTrue(EventQueue.cachedEvents.isEmpty());
    }

    @Test
    public void aFailedPostKeepsTheEventsForTheNextTry() throws Exception {
        server.setFailing(true);
        start();
        AppLogState.trackEvent("kept", null);
        // A second on both clocks covers several 200 ms send rounds; the failing server records no
        // body.
        pass(1000);
        assertTrue(server.bodies("/send").isEmpty());

        server.setFailing(false);
        // A page leaving the front runs the sender at once.
        Robolectric.buildActivity(Activity.class).setup().pause();
        // The kept event arrives exactly once on the retry that the pause starts.
        await(() -> named("kept").size() == 1);
    }

    @Test
    public void stateCallsAnswerFromTheStartsConfigAndProvider() {
        // Before init the getters answer with empty or null values and the caller's defaults.
        assertEquals("", AppLogState.getAppId());
        assertNull(AppLogState.getHeaderInfo());
        // One of the calls above logs this error before init.
        assertTrue(errors.contains("U SHALL NOT PASS!"));
        assertEquals(5, (int) AppLogState.getConfigValue("limit", 5));
        assertEquals("", AppLogState.getAbConfig());
        assertNull(AppLogState.getProviderInfo());
        assertFalse(AppLogState.isInitialized());
        assertNull(AppLogState.getContext());
        // Debug mode is on before init and off after init with this config.
        assertTrue(EventDispatcher.isDebugMode());

        config.values.put("limit", 9);
        config.abConfig = "group-b";
        start();
        assertEquals("app-1", AppLogState.getAppId());
        assertEquals(9, (int) AppLogState.getConfigValue("limit", 5));
        assertEquals("x", AppLogState.getConfigValue("missing", "x"));
        assertEquals("group-b", AppLogState.getAbConfig());
        assertSame(application, AppLogState.getContext());
        assertFalse(EventDispatcher.isDebugMode());
        // The provider's device id also appears in the header info.
        String deviceId = AppLogState.getProviderInfo().deviceId;
        assertNotNull(deviceId);
        assertEquals(deviceId, AppLogState.getHeaderInfo().optString("device_id"));
        // Each getIdCounter call returns the next id, one above the last.
        int id = AppLogState.sDispatcher.getIdCounter();
        assertEquals(id + 1, AppLogState.sDispatcher.getIdCounter());
    }

    @Test
    public void sessionTaskSendsSessionEventsUntilStopped() throws Exception {
        start();
        // Enabling sessions starts a task that posts session events tagged with the caller's from
        // value.
        AppLogState.setSessionEnabled(true, "home");
        await(() -> !named("session").isEmpty());
        JSONObject params = named("session").get(0).getJSONObject("params");
        assertEquals("home", params.getString("from"));
        // The session event carries the same session id as the launch event sent at start.
        assertEquals(named("launch").get(0).getJSONObject("params").getString("session_id"), params.getString("session_id"));

        TaskBase task = AppLogState.sDispatcher.sessionTask;
        AppLogState.setSessionEnabled(false, "home");
        // Disabling stops that same task object and removes it from the dispatcher's tasks.
        assertTrue(task.isStop());
        assertFalse(AppLogState.sDispatcher.tasks.contains(task));
    }

    @Test
    public void headerAndUpTasksPostTheHeader() throws Exception {
        // With the header and up URLs set, init posts to both; each body carries the app id.
        config.headerUrl = server.url("/header");
        config.upUrl = server.url("/up");
        start();
        await(() -> !server.bodies("/header").isEmpty() && !server.bodies("/up").isEmpty());
        assertEquals("app-1", new JSONObject(server.bodies("/header").get(0)).getString("app_id"));
        assertEquals("app-1", new JSONObject(server.bodies("/up").get(0)).getString("app_id"));
    }

    @Test
    public void domPickerPostsItsTokenAndASecondCallStopsTheFirst() throws Exception {
        config.pickerUrl = server.url("/picker");
        start();
        AppLogState.startDomPicker("token-1");
        await(() -> !server.bodies("/picker").isEmpty());
        // The picker posts the token it was started with.
        assertEquals("token-1", new JSONObject(server.bodies("/picker").get(0)).getString("token"));

        TaskBase first = AppLogState.sDispatcher.domTask;
        AppLogState.startDomPicker("token-2");
        // A second start stops the first task at once, then the new task posts token-2.
        assertTrue(first.isStop());
        await(() -> server.bodies("/picker").stream().anyMatch(body -> body.contains("token-2")));
    }

    @Test
    public void pagesSendTheirDurationAndLeavingTheForegroundEndsTheSession() throws Exception {
        start();
        await(() -> named("launch").size() == 1);
        // Pausing and stopping the only activity sends its page event and, once the app leaves the
        // foreground, clears the session id.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        await(() -> !named("page").isEmpty() && AppLogState.sProvider.sessionId == null);
        JSONObject page = named("page").get(0).getJSONObject("params");
        assertEquals(Activity.class.getName(), page.getString("page"));
        // The page event names the activity class and a duration that is not negative.
        assertTrue(page.getLong("duration") >= 0);

        // Back in front, a new session starts.
        Robolectric.buildActivity(Activity.class).setup();
        // A second launch event marks the new session.
        await(() -> named("launch").size() == 2);
    }

    @Test
    public void androidQOrLaterIsToldFromTheSdkLevel() {
        // At the SDK level Robolectric runs, the checker reports Android Q or later.
        assertTrue(new AndroidApiChecker().isAndroidQOrLater(application));
    }
}
