package com.xm.ark.adcore.ad.loader;

import android.app.Activity;

import com.xm.ark.adcore.core.IAdListener2;
import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.obraren.step_obraren.StringDecoder;

import java.util.List;

import unnamed.StatisticsReporter;

/**
 * 分层广告执行
 */
public class StratifyGroupLoader extends AbstractAdChain {

    public StratifyGroupLoader(AdGroupConfig groupConfig) {
        super(groupConfig);
        logPrefix = StringDecoder.decode("") + positionType + StringDecoder.decode("") + groupConfig.getGroupName() + StringDecoder.decode("") + adType + StringDecoder.decode("");
    }

    private AdLoader pickMaxLoader(List<AdLoader> sortedList) {
        AdLoader maxLoader = null;

        for (AdLoader candidate : sortedList) {
            if (maxLoader == null) {
                maxLoader = candidate;
                continue;
            }

            if (maxLoader.getEcpm() != candidate.getEcpm()) {
                if (maxLoader.getEcpm() < candidate.getEcpm()) {
                    maxLoader = candidate;
                }
                continue;
            }

            if (maxLoader.getPriority() != candidate.getPriority()) {
                if (maxLoader.getPriority() < candidate.getPriority()) {
                    maxLoader = candidate;
                }
            } else {
                if (maxLoader.getWeight() < candidate.getWeight()) {
                    maxLoader = candidate;
                }
            }
        }

        return maxLoader;
    }

    @Override
    public boolean canShow() {
        // 组内是否有可用广告
        AdLoader succeedLoader = findSucceedLoader(true);

        if (succeedLoader == null) {
            if (nextGroup != null) {
                return nextGroup.canShow();
            }
            return false;
        }

        if (succeedLoader.isCache() || succeedLoader.isVADPosIdRequest() || succeedLoader.isHighEcpmPoolCache()) {
            if (succeedLoader.isHasTransferShow()) {
                // 已经转移展示，依据最新的缓存结果重新检测
                AdLoader refreshCacheLoader = obtainFromWorker(succeedLoader.isHighEcpmPoolCache());
                if (refreshCacheLoader != null) {
                    String recheckCacheLog = logPrefix + StringDecoder.decode("") + refreshCacheLoader.getPositionId();
                    logBuffer.append(StringDecoder.decode(""));
                    removeAndDestroy(succeedLoader);
                    insertLoaderAtHead(refreshCacheLoader);
                    return canShow();
                }
            }
        }
        return true;
    }

    @Override
    public void showAd(Activity activity, int type) {
        String logInfo = logPrefix + StringDecoder.decode("");
        AdLoader succeedLoader = findSucceedLoader(true);
        AdLoader maxLoader = pickMaxLoader(loaderList);
        if (loaderList.size() > 0) {
            // 进入展示流程内部，更新展示的广告策略记录
            getWorker().onCacheUpdated(adKey);
        }
        if (succeedLoader != null) {
            succeedLoader.setParentAdLoaderStratifyGroup(this);
            logInfo = logPrefix + StringDecoder.decode("");
            if (succeedLoader.isHasTransferShow()) {
                logInfo = logPrefix + StringDecoder.decode("") + succeedLoader.getPositionId();
                if (maxLoader != null) {

                    loaderList.remove(maxLoader);
                    logInfo = logPrefix + StringDecoder.decode("") + maxLoader.getPositionId();
                } else {
                    maxLoader = obtainFromWorker(succeedLoader.isHighEcpmPoolCache());
                    if (maxLoader != null) {
                        logInfo = logPrefix + StringDecoder.decode("") + maxLoader.getPositionId();
                    }
                }
                if (maxLoader != null) {
                    logInfo = logPrefix + StringDecoder.decode("") + maxLoader.getPositionId();
                    logBuffer.append(StringDecoder.decode(""));
                    removeLoader(succeedLoader, false);
                    insertLoaderAtHead(maxLoader);
                    showAd(activity, type);
                } else {
                    logInfo = logPrefix + StringDecoder.decode("");
                    succeedLoader.showFailStat(StringDecoder.decode(""));
                    if (adListener != null) {
                        adListener.onAdShowFailed(new ErrorInfo(503, StringDecoder.decode("")));
                    }
                }
                return;
            }
            logInfo = logPrefix + StringDecoder.decode("") + succeedLoader.getPositionId();
            boolean downloadAllowed = AdCacheHelper.isCacheCandidate(succeedLoader);
            // 展示层刷新 succeedLoader，使用刷新后的succeedLoader进行最终展示
            AdLoader rebuildSucceedLoader;
            if (configEnabled) {
                AdLoader[] rebuildLoaderArray = createLoaders(succeedLoader, downloadAllowed);
                rebuildSucceedLoader = rebuildLoaderArray[0];
                AdLoader rebuildMaxLoader = rebuildLoaderArray[1];
                if (rebuildSucceedLoader != null) {
                    if (succeedLoader.isCache()) {
                        // 释放缓存引用
                        succeedLoader.subCacheQuoteCount();
                    }
                    logBuffer.append(StringDecoder.decode(""));
                    removeAndDestroy(succeedLoader);
                    insertLoaderAtHead(rebuildSucceedLoader);
                    if (!succeedLoader.isCache()) {
                        cacheLoader(adKey, succeedLoader);
                        getWorker().onCacheUpdated(adKey);
                    }
                    if (AdCacheHelper.isCacheType(succeedLoader)) {
                        //进行统计
                        StatisticsReporter.report(succeedLoader.getStatisticsAdBean(), 1);
                    }
                    logInfo = logPrefix + StringDecoder.decode("") +
                            rebuildSucceedLoader.getEcpm() + StringDecoder.decode("") + succeedLoader.getEcpm() +
                            StringDecoder.decode("");
                } else {
                    if (AdCacheHelper.isCacheType(succeedLoader)) {
                        String opportunityType = StringDecoder.decode("");
                        logInfo = logPrefix + StringDecoder.decode("");
                        //先上报失败，在进行销毁
                        StatisticsReporter.report(succeedLoader.getStatisticsAdBean(), 1);
                        if (!succeedLoader.isCache()) {
                            logBuffer.append(StringDecoder.decode(""));
                            removeAndDestroy(succeedLoader);
                            cacheLoader(adKey, succeedLoader);
                            getWorker().onCacheUpdated(adKey);
                        } else {
                            //缓存池的
                            logInfo = logPrefix + StringDecoder.decode("");
                            succeedLoader.subCacheQuoteCount();
                        }
                        this.fallbackTriggered = false;
                        if (adListener != null) adListener.onAdShowFailed(new ErrorInfo(-500, opportunityType));
                        return;
                    }
                    logInfo = logPrefix + StringDecoder.decode("");
                    rebuildSucceedLoader = succeedLoader;
                }

                AdBiddingHelper.reportBiddingWin(rebuildSucceedLoader, succeedLoader, rebuildMaxLoader);
            } else {
                rebuildSucceedLoader = createLoaderChain(succeedLoader, downloadAllowed);
                if (rebuildSucceedLoader != null) {
                    logBuffer.append(StringDecoder.decode(""));
                    removeAndDestroy(succeedLoader);
                    insertLoaderAtHead(rebuildSucceedLoader);
                    if (!succeedLoader.isCache()) {
                        cacheLoader(adKey, succeedLoader);
                        getWorker().onCacheUpdated(adKey);
                    }
                    logInfo = logPrefix + StringDecoder.decode("") +
                            rebuildSucceedLoader.getEcpm() + StringDecoder.decode("") + succeedLoader.getEcpm() +
                            StringDecoder.decode("");
                } else {
                    if (AdCacheHelper.isCacheType(succeedLoader)) {
                        String opportunityType = StringDecoder.decode("");
                        logInfo = logPrefix + StringDecoder.decode("");
                        //先上报失败，在进行销毁
                        StatisticsReporter.report(succeedLoader.getStatisticsAdBean(), 1);
                        if (!succeedLoader.isCache()) {
                            logBuffer.append(StringDecoder.decode(""));
                            removeAndDestroy(succeedLoader);
                            cacheLoader(adKey, succeedLoader);
                            getWorker().onCacheUpdated(adKey);
                        } else {
                            //缓存池的
                            logInfo = logPrefix + StringDecoder.decode("");
                            succeedLoader.subCacheQuoteCount();
                        }
                        this.fallbackTriggered = false;
                        if (adListener != null) adListener.onAdShowFailed(new ErrorInfo(-500, opportunityType));
                        return;
                    }
                    logInfo = logPrefix + StringDecoder.decode("");
                    rebuildSucceedLoader = succeedLoader;
                }
            }

            AdLoader shownLoader = rebuildSucceedLoader.toEntity(context, getWorker(), workerParams, positionId, adListener);
            shownLoader.setParentAdLoaderStratifyGroup(this);
            shownLoader.show(activity, type);
        } else {
            if (nextGroup != null) {
                logInfo = logPrefix + StringDecoder.decode("");
                nextGroup.showAd(activity, type);
            } else {
                logInfo = logPrefix + StringDecoder.decode("");
                int failType = 500;
                String failStr = StringDecoder.decode("");

                this.fallbackTriggered = false;
                if (getWorker().isLoading(positionId)) {
                    failType = 509;
                    failStr = StringDecoder.decode("");
                }
                if (adListener != null) {
                    adListener.onAdShowFailed(new ErrorInfo(failType, failStr));
                }
            }
        }
    }
}
