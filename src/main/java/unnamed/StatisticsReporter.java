/*
 * Turns one ad statistic into an ad_statistics analytics event whose parameters are the caller's
 * type plus the bean's session, position, source, true eCPM and show-fail reason.
 */
package unnamed;

import com.bytedance.applog.AppLogState;
import com.xm.ark.adcore.core.bean.StatisticsAdBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an ad statistic as an analytics event.
 */
public final class StatisticsReporter {
    public static void report(StatisticsAdBean bean, int type) {
        try {
            JSONObject params = new JSONObject().put("type", type).put("session_id", bean.getSessionId())
                    .put("ad_pos_id", bean.getAdPosId()).put("source_id", bean.getSourceId())
                    .put("ecpm", bean.getTrueEcpm()).put("reason", bean.showFailReason);
            AppLogState.trackEvent("ad_statistics", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
