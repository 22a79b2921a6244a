package com.xm.ark.adcore.ad.loader;

import android.app.Activity;

import com.xm.ark.adcore.core.IAdListener;
import com.xm.ark.adcore.core.IAdListener2;
import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.xm.ark.base.utils.thread.ThreadUtils;
import com.obraren.step_obraren.StringDecryptor;

import unnamed.StatisticsReporter;

public class AdStratifyGroup extends AdLoaderStratifyGroup {

    public AdStratifyGroup(AdGroupConfig adGroupConfig) {
        super(adGroupConfig);
        String strategyTag = StringDecryptor.decrypt("");
        if (AdModeUtil.isEnabled()) {
            strategyTag = StringDecryptor.decrypt("");
        }
        logPrefix = StringDecryptor.decrypt("") + adGroupConfig.getGroupName()
                + StringDecryptor.decrypt("") + adGroupConfig.getGroupId()
                + StringDecryptor.decrypt("") + adType
                + StringDecryptor.decrypt("") + strategyTag
                + StringDecryptor.decrypt("");
    }


    @Override
    protected void onAllFailed() {
    }

    private void handleLoadResult(final AdLoader adLoader) {

        if (isEmpty()) {
            return;
        }

        if (adLoader.loadSucceed) {
            fallbackTriggered = true;
            final AdLoader loaderAtHead = obtainDefaultLoader();
            String logAdFrom = "";
            if (loaderAtHead != null) {
                logAdFrom = StringDecryptor.decrypt("") + loaderAtHead.getSceneAdId()
                        + StringDecryptor.decrypt("") + loaderAtHead.getPositionId()
                        + StringDecryptor.decrypt("") + loaderAtHead.getEcpmByProperty()
                        + StringDecryptor.decrypt("");
            }

            String logLoadSucceed = logPrefix + StringDecryptor.decrypt("") + adLoader.getIndex()
                    + StringDecryptor.decrypt("") + adLoader.getPositionId()
                    + StringDecryptor.decrypt("") + adLoader.getPositionId();
            final String logFallbackStatified = logPrefix + StringDecryptor.decrypt("") + logAdFrom;

            ThreadUtils.runInUIThread(AdStratifyGroup.this::notifyAdLoaded);
        } else {
            fallbackTriggered = false;
            ThreadUtils.runInUIThread(AdStratifyGroup.this::notifyAdFailed);
        }
    }

    private void retryCurrentLoader() {
        onLoaderAbandoned(headLoader);
    }

    private void notifyAdFailed() {
        IAdListener listener = adListener;
        if (listener != null) {
            listener.onAdFailed(StringDecryptor.decrypt(""));
        }
    }

    private void notifyAdLoaded() {
        String log = logPrefix + StringDecryptor.decrypt("");
        IAdListener listener = adListener;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    protected void onPrepare(AdLoader adLoader) {
        headLoader = adLoader;
        tailLoader = adLoader;
        if (adLoader.getParentAdLoaderStratifyGroup() == null || !(adLoader.getParentAdLoaderStratifyGroup() instanceof AdStratifyGroup)) {
            logBuffer.append(StringDecryptor.decrypt(""));
            removeAndDestroy(adLoader);
            headLoader = adLoader;
            tailLoader = adLoader;
            adLoader.setParentAdLoaderStratifyGroup(this);
        }
    }

    public static AdStratifyGroup create(AdGroupConfig adGroupConfig, AdLoader adLoader) {
        AdStratifyGroup adStratifyGroup = new AdStratifyGroup(adGroupConfig);
        adStratifyGroup.onPrepare(adLoader);
        return adStratifyGroup;
    }

    @Override
    public boolean canShow() {
        final AdLoader loaderAtHead = obtainDefaultLoader();
        if (loaderAtHead != null) {
            if (loaderAtHead.isCache() || loaderAtHead.isVADPosIdRequest() || loaderAtHead.isHighEcpmPoolCache()) {
                if (loaderAtHead.isHasTransferShow()) {
                    final AdLoader loader = obtainFromWorker(loaderAtHead.isHighEcpmPoolCache());
                    if (loader != null) {
                        String log = logPrefix + StringDecryptor.decrypt("") + loader.getPositionId();
                        logBuffer.append(StringDecryptor.decrypt(""));
                        removeAndDestroy(loaderAtHead);
                        insertLoaderAtHead(loader);
                        return canShow();
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public AdLoader obtainLoader(boolean removeFromGroup) {
        if (fallbackTriggered) {
            AdLoader head = headLoader;
            if (head != null) {
                return head.getSucceedLoader();
            }
            if (!removeFromGroup) {
                return null;
            }
            AdLoader adLoader = obtainFromWorker(false);
            if (adLoader != null) {
                String log = logPrefix + StringDecryptor.decrypt("") + adLoader.getPositionId();
                insertLoaderAtHead(adLoader);
                return obtainDefaultLoader();
            }
        }
        return null;
    }

    @Override
    protected void onLoaderAbandoned(AdLoader adLoader) {
        if (adLoader == null) {
            return;
        }
        String log = logPrefix + StringDecryptor.decrypt("") + adLoader.getIndex()
                + StringDecryptor.decrypt("") + adLoader.getPositionId()
                + StringDecryptor.decrypt("");
        handleLoadResult(adLoader);

    }

    @Override
    protected void onLoaderFailed(AdLoader adLoader) {
        String log = logPrefix + StringDecryptor.decrypt("") + adLoader.getIndex()
                + StringDecryptor.decrypt("") + adLoader.getPositionId()
                + StringDecryptor.decrypt("");
        handleLoadResult(adLoader);
    }

    @Override
    public void showAd(Activity activity, int showType) {
        String logShow = logPrefix + StringDecryptor.decrypt("");
        if (fallbackTriggered) {
            AdLoader loader = obtainDefaultLoader();
            if (loader == null) {
                if (getWorker() != null && getWorker().isShowFailCallbackEnabled()) {
                    IAdListener2 listener = adListener;
                    if (listener != null) {
                        listener.onAdShowFailed(new ErrorInfo(506,
                                StringDecryptor.decrypt("")));
                        return;
                    }
                }
                String logNull = logPrefix + StringDecryptor.decrypt("");
                notifyShowFailed(new ErrorInfo(509, StringDecryptor.decrypt("")));
                return;
            }
            loader.setParentAdLoaderStratifyGroup(this);
            String log = logPrefix + StringDecryptor.decrypt("");
            String logPos;
            if (loader.isHasTransferShow()) {
                log = logPrefix + StringDecryptor.decrypt("") + loader.getPositionId();
                AdLoader cachedLoader = obtainFromWorker(loader.isHighEcpmPoolCache());
                if (cachedLoader != null) {
                    logPos = logPrefix + StringDecryptor.decrypt("") + cachedLoader.getPositionId();
                    logBuffer.append(StringDecryptor.decrypt(""));
                    removeLoader(loader, false);
                    insertLoaderAtHead(cachedLoader);
                    showAd(activity, showType);
                } else {
                    logPos = logPrefix + StringDecryptor.decrypt("");
                    if (getWorker() != null && getWorker().isShowFailCallbackEnabled()) {
                        if (adListener != null) {
                            loader.showFailStat(StringDecryptor.decrypt(""));
                            adListener.onAdShowFailed(new ErrorInfo(506,
                                    StringDecryptor.decrypt("")));
                            return;
                        }
                    }
                    loader.showFailStat(StringDecryptor.decrypt(""));
                    notifyShowFailed(new ErrorInfo(503,
                            StringDecryptor.decrypt("")));
                }
                return;
            }

            log = logPrefix
                    + StringDecryptor.decrypt("")
                    + loader.getPositionId();

            boolean isCache = AdCacheHelper.isCacheCandidate(loader);

            // 最终用于展示的广告对象，没有替换对象时为当前对象
            AdLoader replaceLoader;
            if (!configEnabled) {

                replaceLoader = createLoaderChain(loader, isCache);
                if (replaceLoader != null) {
                    logBuffer.append(StringDecryptor.decrypt(""));
                    removeAndDestroy(loader);
                    insertLoaderAtHead(replaceLoader);
                    if (!loader.isCache()) {
                        cacheLoader(adKey, loader);
                        getWorker().onCacheUpdated(adKey);
                    }
                    logShow = logPrefix + StringDecryptor.decrypt("")
                            + replaceLoader.getEcpm() + StringDecryptor.decrypt("")
                            + loader.getEcpm()
                            + StringDecryptor.decrypt("");
                } else {
                    boolean isCacheType = AdCacheHelper.isCacheType(loader);
                    if (isCacheType) {
                        StringDecryptor.decrypt("");
                        logShow = logPrefix + StringDecryptor.decrypt("");
                        if (loader.isCache()) {
                            String logCancel = logPrefix + StringDecryptor.decrypt("");
                            loader.subCacheQuoteCount();
                        }
                        StatisticsReporter.report(loader.getStatisticsAdBean(), 1);
                        fallbackTriggered = false;
                        IAdListener2 listener = adListener;
                        if (listener != null) {
                            listener.onAdShowFailed(new ErrorInfo(-500,
                                    StringDecryptor.decrypt("")));
                        }
                        return;
                    } else {
                        logShow = logPrefix + StringDecryptor.decrypt("");
                        replaceLoader = loader;
                    }
                }
            } else {
                AdLoader[] twoNewLoader = createLoaders(loader, isCache);
                replaceLoader = twoNewLoader[0];
                AdLoader secondLoader = twoNewLoader[1];
                if (replaceLoader != null) {

                    if (loader.isCache()) {
                        loader.subCacheQuoteCount();
                    }
                    logBuffer.append(StringDecryptor.decrypt(""));
                    removeAndDestroy(loader);
                    insertLoaderAtHead(replaceLoader);
                    if (!loader.isCache()) {
                        cacheLoader(adKey, loader);
                        getWorker().onCacheUpdated(adKey);
                    }
                    boolean isCacheType = AdCacheHelper.isCacheType(loader);
                    if (isCacheType) {
                        StatisticsReporter.report(loader.getStatisticsAdBean(), 1);
                    }
                    logShow = logPrefix + StringDecryptor.decrypt("")
                            + replaceLoader.getEcpm() + StringDecryptor.decrypt("")
                            + loader.getEcpm()
                            + StringDecryptor.decrypt("");
                } else {
                    boolean isCacheType = AdCacheHelper.isCacheType(loader);
                    if (isCacheType) {
                        StringDecryptor.decrypt("");
                        logShow = logPrefix + StringDecryptor.decrypt("");
                        if (loader.isCache()) {
                            String logCancel = logPrefix + StringDecryptor.decrypt("");
                            loader.subCacheQuoteCount();
                        }
                        StatisticsReporter.report(loader.getStatisticsAdBean(), 1);
                        fallbackTriggered = false;
                        IAdListener2 listener = adListener;
                        if (listener != null) {
                            listener.onAdShowFailed(new ErrorInfo(-500,
                                    StringDecryptor.decrypt("")));
                        }
                        return;
                    } else {
                        logShow = logPrefix + StringDecryptor.decrypt("");
                        replaceLoader = loader;
                    }
                }
                AdBiddingHelper.reportBiddingWin(replaceLoader, loader, secondLoader);
            }

            AdLoader adLoader = replaceLoader.toEntity(context, getWorker(), workerParams, positionId, adListener);
            adLoader.setParentAdLoaderStratifyGroup(this);
            adLoader.show(activity, showType);

        } else {
            logShow = logPrefix + StringDecryptor.decrypt("");
            notifyShowFailed(new ErrorInfo(-500, StringDecryptor.decrypt("")));
        }

    }

    @Override
    public void startLoading() {
        if (isEmpty()) {
            return;
        }
        String log = logPrefix + StringDecryptor.decrypt("")
                + headLoader.getPositionId();
        ThreadUtils.runInUIThread(this::retryCurrentLoader, false);
    }

}
