package standin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xm.ark.adcore.ad.loader.AdLoader;
import com.xm.ark.adcore.ad.loader.AdSource;
import com.xm.ark.adcore.core.AdWorker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an ad network; ad services are not rebuilt. An app registers it as it would
 * register a network. Its loader answers after a post on the main looper, delayed by the
 * source's "delay" setting in milliseconds: it fails when the "fill" setting is "false", else it
 * fills, at the "bid" setting's price when there is one. It records each show and each bidding
 * win or loss by source id.
 */
public final class StandInNetwork {
    public static final String TYPE = "stand-in";
    public static final List<String> shows = new ArrayList<>();
    public static final List<String> wins = new ArrayList<>();
    public static final List<String> losses = new ArrayList<>();

    public static void register() {
        AdWorker.registerNetwork(TYPE, Loader::new);
    }

    private static final class Loader extends AdLoader {
        Loader(AdWorker worker, AdSource source) {
            super(worker, source);
        }

        @Override
        public void load() {
            long delay = Long.parseLong(source.settings.getOrDefault("delay", "0"));
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                String bid = source.settings.get("bid");
                if (bid != null) {
                    setEcpm(Double.parseDouble(bid));
                }
                notifyLoadResult(!"false".equals(source.settings.get("fill")));
            }, delay);
        }

        @Override
        protected void showAd(Activity activity, int type) {
            shows.add(positionId);
        }

        @Override
        public void biddingECPMWin(AdLoader loser) {
            wins.add(positionId);
        }

        @Override
        public void biddingECPMLoss(AdLoader winner) {
            losses.add(positionId);
        }
    }
}
