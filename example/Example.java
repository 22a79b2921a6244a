/*
 * Exercises four parts of the library in one Robolectric test on the test Application, printing
 * what each produced. Analytics is started against a CollectionServer, two events are tracked, and
 * the test polls until the second reaches /send. An AdWorker is given one waterfall group of two
 * StandInNetwork sources, then loads and shows. A small scene is parsed into SceneNodes and its
 * animation is played on the main looper. Finally the network facade is initialised and queried.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Xml;

import com.bytedance.applog.AppConfig;
import com.bytedance.applog.AppLogState;
import com.obraren.tool.network.NetworkFacade;
import com.xm.ark.adcore.ad.loader.AdGroupConfig;
import com.xm.ark.adcore.ad.loader.AdSource;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;
import com.xm.ark.adcore.core.IAdListener2;
import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.zk.adengine.lk_view.SceneNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.time.Duration;

import standin.CollectionServer;
import standin.StandInNetwork;
import unnamed.DefaultServiceRegistry;
import unnamed.EngineUtil;

/**
 * What an app does with each part of the library, run under Robolectric as the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // Analytics: start with the collection stand-in and track two events.
        try (CollectionServer server = new CollectionServer()) {
            AppConfig config = new AppConfig("example-app", "example");
            // Batches are posted to this server's /send path rather than to a remote collector.
            config.sendUrl = server.url("/send");
            // Down from the AppConfig default of 60 000 ms, so a send is due within the polling
            // loop below.
            config.sendIntervalMs = 500;
            AppLogState.init(app, config);
            AppLogState.trackEvent("open_home", new JSONObject().put("from", "icon"));
            // Tracked with no parameters.
            AppLogState.trackEvent("tap_banner", null);
            // At most 100 rounds, each moving the emulated clock 100 ms and waiting 100 ms of real
            // time, so about 10 s in all. The loop ends early once any body posted to /send
            // contains tap_banner.
            for (int i = 0; i < 100 && !server.bodies("/send").toString().contains("tap_banner"); i++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            System.out.println("analytics: the server received " + server.bodies("/send"));
        }

        // Ads: load and show through a worker, with the stand-in network.
        StandInNetwork.register();
        AdWorkerParams params = new AdWorkerParams();
        // The group times out after 3000 ms.
        AdGroupConfig group = new AdGroupConfig("g1", "waterfall", AdGroupConfig.TYPE_WATERFALL, 3000);
        // Sources are added in this order: source-a, whose settings carry fill=false, then
        // source-b with empty settings.
        AdSource noFill = new AdSource("source-a", StandInNetwork.TYPE, 30, 1, 1, false);
        noFill.settings.put("fill", "false");
        group.sources.add(noFill);
        group.sources.add(new AdSource("source-b", StandInNetwork.TYPE, 20, 1, 2, false));
        params.groups.add(group);
        AdWorker worker = new AdWorker(app, "home-banner", params, new IAdListener2() {
            @Override
            public void onAdLoaded() {
                System.out.println("ads: onAdLoaded");
            }

            @Override
            public void onAdFailed(String message) {
                System.out.println("ads: onAdFailed");
            }

            @Override
            public void onAdShowFailed(ErrorInfo errorInfo) {
                System.out.println("ads: onAdShowFailed " + errorInfo.code);
            }
        });
        worker.load();
        // Runs whatever load queued on the main looper, so the load callbacks come before show is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        // The Activity is built but not taken through its lifecycle.
        worker.show(Robolectric.buildActivity(Activity.class).get());
        System.out.println("ads: the network showed " + StandInNetwork.shows);

        // Scenes: parse a small scene and play its animation.
        ShadowChoreographer.setPaused(true);
        EngineUtil engine = new EngineUtil();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<Group name='root' x='10' y='10'>"
                + "<Group name='card' x='5' alpha='128'><Text name='title' y='4'/>"
                + "<PositionAnimation><Position time='0'/><Position time='300' x='100'/></PositionAnimation></Group>"
                + "</Group>"));
        // The parser starts before the document; nextTag moves it to the root Group tag before
        // parseNode reads it.
        parser.nextTag();
        SceneNode root = new SceneNode(engine);
        root.parseNode(parser, "Group");
        // parseNode registers each named node in the engine's nodeMap, so title and card are
        // looked up by name.
        SceneNode title = engine.nodeMap.get("title");
        System.out.println("scene: nodes " + engine.nodeMap.keySet() + ", title at " + title.getAbsoluteX() + "," + title.getAbsoluteY()
                + " alpha " + title.getAbsoluteAlpha());
        engine.nodeMap.get("card").onAction("play");
        // Forty 10 ms steps give 400 ms of looper time, past the last keyframe at time 300.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        System.out.println("scene: after the animation the title is at " + title.getAbsoluteX() + "," + title.getAbsoluteY());

        // The network facade.
        NetworkFacade.init(app);
        System.out.println("network: " + NetworkFacade.getService(DefaultServiceRegistry.KEY_NETWORK_MANAGER));
    }
}
