/*
 * Robolectric tests of AdWorker's load and show paths, using StandInNetwork sources whose settings
 * choose no fill, a delay or a bid. They cover waterfall order and timeouts, hand-off between
 * groups, show order and its failure codes, fallback to another worker's cached loader, bid wins
 * and losses, the eCPM threshold modes, observers, statistics and the loop check that writes the
 * log file. The listener records each callback as a string, so a test compares the whole sequence.
 * Delayed fills arrive only when a test moves the main looper's clock with idleFor.
 */
package com.xm.ark.adcore.ad.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.applog.BaseEvent;
import com.bytedance.applog.EventData;
import com.bytedance.applog.EventQueue;
import com.xm.ark.adcore.ad.loader.config.GlobalAdConfig;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;
import com.xm.ark.adcore.core.IAdListener2;
import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.xm.ark.adcore.core.managers.BidRecordManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInNetwork;
import unnamed.LogUtils;

@RunWith(RobolectricTestRunner.class)
public class AdWorkerTest {
    /**
     * Callbacks in arrival order; show failures carry the error code, as in "show failed 503".
     */
    private final List<String> calls = new ArrayList<>();
    private final IAdListener2 listener = new IAdListener2() {
        @Override
        public void onAdLoaded() {
            calls.add("loaded");
        }

        @Override
        public void onAdFailed(String message) {
            calls.add("failed");
        }

        @Override
        public void onAdShowFailed(ErrorInfo errorInfo) {
            calls.add("show failed " + errorInfo.code);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        // The network's recorded shows, wins and losses are static lists, so each test starts them
        // empty.
        StandInNetwork.register();
        StandInNetwork.shows.clear();
        StandInNetwork.wins.clear();
        StandInNetwork.losses.clear();
        // Built but not set up; the tests pass it to show.
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    @After
    public void tearDown() {
        // The eCPM mode and the global switch are static; resetting them keeps one test's
        // threshold or recording out of the next.
        AdModeUtil.mode = AdModeUtil.MODE_NONE;
        GlobalAdConfig.getInstance().setEnabled(false);
    }

    /**
     * Settings come as key and value pairs, so the count must be even: settings[i + 1] is read for
     * each key.
     */
    static AdSource source(String id, double ecpm, boolean bidding, String... settings) {
        AdSource source = new AdSource(id, StandInNetwork.TYPE, ecpm, 0, 0, bidding);
        for (int i = 0; i < settings.length; i += 2) {
            source.settings.put(settings[i], settings[i + 1]);
        }
        return source;
    }

    static AdGroupConfig group(int type, long timeoutMillis, AdSource... sources) {
        // The group id is "g" plus its type, so two groups of one type share an id.
        AdGroupConfig group = new AdGroupConfig("g" + type, "group", type, timeoutMillis);
        group.sources.addAll(List.of(sources));
        return group;
    }

    private AdWorker load(String positionId, boolean fallback, AdGroupConfig... groups) {
        AdWorkerParams params = new AdWorkerParams();
        params.fallbackEnabled = fallback;
        params.groups.addAll(List.of(groups));
        AdWorker worker = new AdWorker(RuntimeEnvironment.getApplication(), positionId, params, listener);
        // idle runs only what is due now, so sources with a delay are still pending when load
        // returns.
        worker.load();
        idle();
        return worker;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWaterfallLoadsReportsTheFirstFillOnceOrFailsWhenAllFail() {
        load("waterfall", false, group(AdGroupConfig.TYPE_WATERFALL, 5000,
                source("no-fill", 30, false, "fill", "false"), source("fill-1", 20, false), source("fill-2", 10, false)));
        assertEquals(List.of("loaded"), calls);

        calls.clear();
        // With every source unfilled the listener hears one "failed".
        load("empty", false, group(AdGroupConfig.TYPE_WATERFALL, 5000,
                source("no-1", 30, false, "fill", "false"), source("no-2", 20, false, "fill", "false")));
        assertEquals(List.of("failed"), calls);
    }

    @Test
    public void theTimeoutPathAndAFinishedGroupHandOn() {
        // The group's 1000 ms timeout comes before the 5000 ms delay: nothing at 990 ms, a failure
        // by 1010 ms.
        load("slow", false, group(AdGroupConfig.TYPE_WATERFALL, 1000, source("late", 10, false, "delay", "5000")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(List.of("failed"), calls);

        calls.clear();
        // The first group gets no fill and hands on; the second group's fill is the one loaded and
        // shown.
        AdWorker worker = load("layers", false, group(AdGroupConfig.TYPE_WATERFALL, 5000, source("layer-1", 30, false, "fill", "false")),
                group(AdGroupConfig.TYPE_WATERFALL, 5000, source("layer-2", 10, false)));
        assertEquals(List.of("loaded"), calls);
        worker.show(activity);
        assertEquals(List.of("layer-2"), StandInNetwork.shows);

        // The last group times out and takes an earlier group's late fill: it reports it once.
        calls.clear();
        // late-fill arrives at 1500 ms, after its own group's 1000 ms timeout but before the
        // second group's, which ends near 2000 ms.
        AdWorker late = load("late", false, group(AdGroupConfig.TYPE_WATERFALL, 1000, source("late-fill", 10, false, "delay", "1500")),
                group(AdGroupConfig.TYPE_WATERFALL, 1000, source("later", 10, false, "delay", "5000")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("loaded"), calls);
        late.show(activity);
        assertEquals(List.of("layer-2", "late-fill"), StandInNetwork.shows);
    }

    @Test
    public void showShowsTheHeadThenSwapsAShownOneForTheBestCached() {
        AdWorker worker = load("show", false, group(AdGroupConfig.TYPE_WATERFALL, 5000,
                source("best", 20, false), source("second", 10, false)));
        assertTrue(worker.canShow());
        // The head, best at 20, shows first; once shown it is swapped for the best still cached,
        // second at 10.
        worker.show(activity);
        worker.show(activity);
        assertEquals(List.of("best", "second"), StandInNetwork.shows);
        // No cached loader is left, so the third show fails with 503.
        worker.show(activity);
        assertEquals(List.of("loaded", "show failed 503"), calls);
    }

    @Test
    public void showFailsWithTheCodeOfItsCase() {
        // The 3000 ms fill is still pending, so showing while loading fails with 509.
        AdWorker loading = load("loading", false, group(AdGroupConfig.TYPE_WATERFALL, 5000, source("late", 10, false, "delay", "3000")));
        loading.show(activity);
        // A waterfall with no fill reports failed, then its show fails with 500.
        AdWorker failed = load("no-fill", false, group(AdGroupConfig.TYPE_WATERFALL, 5000, source("none", 10, false, "fill", "false")));
        failed.show(activity);
        // A single group with no fill cannot show, and its show fails with -500.
        AdWorker single = load("single", false, group(AdGroupConfig.TYPE_SINGLE, 5000, source("none", 10, false, "fill", "false")));
        assertFalse(single.canShow());
        single.show(activity);
        assertEquals(List.of("show failed 509", "failed", "show failed 500", "failed", "show failed -500"), calls);
    }

    @Test
    public void anotherWorkersCachedLoaderIsTakenBackByFallback() {
        // The first worker caches "cached" for the shared position; the second, with fallback on
        // and no fill of its own, reports loaded and shows it.
        load("shared", false, group(AdGroupConfig.TYPE_WATERFALL, 5000, source("cached", 20, false)));
        AdWorker second = load("shared", true, group(AdGroupConfig.TYPE_WATERFALL, 5000, source("none", 10, false, "fill", "false")));
        assertEquals(List.of("loaded", "loaded"), calls);
        second.show(activity);
        assertEquals(List.of("cached"), StandInNetwork.shows);

        // With polling on for the position, the loader taken back is marked as from the high eCPM
        // pool cache; getPositionId gives the source id.
        PollingConfigManager.getInstance().setPollingEnabled("polled", true);
        load("polled", false, group(AdGroupConfig.TYPE_WATERFALL, 5000, source("polling", 20, false)));
        AdWorker polled = load("polled", true, group(AdGroupConfig.TYPE_WATERFALL, 5000, source("none", 10, false, "fill", "false")));
        AdLoader taken = polled.getFirstGroup().obtainDefaultLoader();
        assertEquals("polling", taken.getPositionId());
        assertTrue(taken.isHighEcpmPoolCache());
    }

    @Test
    public void biddingLoadersHearOfWinsAndLossesAndTheirFillsAreRecorded() {
        // A cached 50 beats a bid of 10: the bidder is told of its loss and the 50 is shown.
        load("auction", false, group(AdGroupConfig.TYPE_WATERFALL, 5000, source("high", 50, false)));
        AdWorker bidder = load("auction", true, group(AdGroupConfig.TYPE_WATERFALL, 5000, source("low-bid", 0, true, "bid", "10")));
        assertEquals(List.of("low-bid"), StandInNetwork.losses);
        bidder.show(activity);
        assertEquals(List.of("high"), StandInNetwork.shows);

        // With the global config enabled, the won bid of 20 is shown, reported as a win and kept
        // as a successful record with its true eCPM and the worker's position.
        GlobalAdConfig.getInstance().setEnabled(true);
        AdWorker winner = load("won", false, group(AdGroupConfig.TYPE_WATERFALL, 5000, source("win-bid", 0, true, "bid", "20")));
        winner.show(activity);
        assertEquals(List.of("win-bid"), StandInNetwork.wins);
        BidRecordManager.BidRecord record = BidRecordManager.getInstance().getRecords().stream()
                .filter(r -> r.positionId.equals("win-bid")).findFirst().get();
        assertTrue(record.success);
        assertEquals(20, record.trueEcpm, 0);
        assertEquals("won", record.adPosId);
    }

    @Test
    public void thePriceThresholdGroupFiltersBiddingLoadersAndShowsNothing() {
        // In min mode the bidder's 10 is under 30 and is dropped; the non-bidding plain at 5 stays
        // and becomes the default loader.
        AdModeUtil.mode = AdModeUtil.MODE_MIN_ECPM;
        AdModeUtil.minEcpm = 30.0;
        AdWorker min = load("min", false, group(AdGroupConfig.TYPE_ECPM_THRESHOLD, 5000,
                source("under", 0, true, "bid", "10"), source("plain", 5, false)));
        assertEquals("plain", min.getFirstGroup().obtainDefaultLoader().getPositionId());

        // In max mode with 20, the 40 loader still heads the group and both workers report loaded,
        // but the group refuses to show it, so nothing is shown and canShow is false.
        AdModeUtil.mode = AdModeUtil.MODE_MAX_ECPM;
        AdModeUtil.maxEcpm = 20.0;
        AdWorker max = load("max", false, group(AdGroupConfig.TYPE_ECPM_THRESHOLD, 5000,
                source("low", 15, true), source("over", 40, true)));
        AdLoader loaded = max.getFirstGroup().obtainDefaultLoader();
        assertEquals("over", loaded.getPositionId());
        assertEquals(List.of("loaded", "loaded"), calls);

        max.show(activity);
        assertTrue(StandInNetwork.shows.isEmpty());
        assertFalse(max.canShow());
        assertFalse(((EcpmThresholdStratifyGroup) max.getFirstGroup()).canShowLoader(loaded));
    }

    @Test
    public void observersStatisticsAndTheLogFile() throws Exception {
        AdWorkerParams params = new AdWorkerParams();
        params.groups.add(group(AdGroupConfig.TYPE_WATERFALL, 5000, source("observed", 10, false)));
        AdWorker worker = new AdWorker(RuntimeEnvironment.getApplication(), "observed", params, listener);
        // The observer is added after load but before idle, so it hears the first result.
        worker.load();
        List<AbstractAdChain.AdEvent> events = new ArrayList<>();
        AbstractAdChain chain = (AbstractAdChain) worker.getFirstGroup();
        chain.addObserver((observable, event) -> events.add((AbstractAdChain.AdEvent) event));
        idle();
        assertSame(chain, events.get(0).source);
        // The observers take the result in place of the listener.
        assertTrue(calls.isEmpty());

        AdLoader loader = chain.obtainDefaultLoader();
        // Queues an ad_statistics event whose params hold the reason; draining the queue returns
        // it as the last event.
        loader.showFailStat("expired");
        ArrayList<BaseEvent> queued = new ArrayList<>();
        EventQueue.drain(queued);
        EventData statistic = (EventData) queued.get(queued.size() - 1);
        assertEquals("ad_statistics", statistic.event);
        assertTrue(statistic.params.contains("\"reason\":\"expired\""));

        // A chain that loops back is cut, and its log saved.
        loader.setNextLoader(loader);
        // checkLoaderChain returns true for the self-loop; the saved line puts the level between
        // spaces, so " 1 " finds a line logged at level 1.
        assertTrue(chain.checkLoaderChain());
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), LogUtils.FILE_NAME);
        assertTrue(Files.readString(log.toPath()).contains(" 1 "));
    }
}
