package com.xm.ark.adcore.ad.loader;

import com.obraren.step_obraren.StringDecryptor;

/**
 * 竞价Helper,处理竞价关系
 */
public class AdBiddingHelper {

    private static final String TAG = StringDecryptor.decrypt("");

    private static final String TAG_PREFIX = StringDecryptor.decrypt("");

    /**
     * 处理竞价失败
     *
     * @param loser  竞价失败的广告，为竞价模式时通知其竞价失败
     * @param winner 竞价胜出的广告，为空时使用 loser 本身
     */
    public static void reportBiddingLoss(AdLoader loser, AdLoader winner) {
        StringDecryptor.decrypt("");
        if (loser == null) {
            return;
        }
        winner = winner != null ? winner : loser;
        if (loser.isBiddingMode()) {
            loser.biddingECPMLoss(winner);
            StringDecryptor.decrypt("");
        } else {
            StringDecryptor.decrypt("");
        }
    }

    /**
     * 处理竞价成功
     *
     * @param winner            竞价胜出，准备使用的广告
     * @param loser             竞价失败的对象
     * @param recommendForLoser 不为空时代替 loser 通知给 winner
     */
    static void reportBiddingWin(AdLoader winner, final AdLoader loser, final AdLoader recommendForLoser) {
        StringDecryptor.decrypt("");
        if (winner == null) {
            StringDecryptor.decrypt("");
            return;
        }
        AdLoader adLoader = recommendForLoser != null ? recommendForLoser : loser;
        if (winner.isBiddingMode()) {
            winner.biddingECPMWin(adLoader);
            String logWin =
                    StringDecryptor.decrypt("")
                            + winner.getSource().getSourceType() + StringDecryptor.decrypt("")
                            + winner.getSceneAdId() + StringDecryptor.decrypt("") + winner.getPositionId()
                            + StringDecryptor.decrypt("");
        } else {
            String logNotWin =
                    StringDecryptor.decrypt("")
                            + winner.getSource().getSourceType() + StringDecryptor.decrypt("")
                            + winner.getSceneAdId() + StringDecryptor.decrypt("") + winner.getPositionId()
                            + StringDecryptor.decrypt("");
        }
    }
}
