package com.xm.ark.adcore.ad.loader;

import android.app.Activity;

import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.obraren.step_obraren.StringDecoder;

import unnamed.StatisticsReporter;

/**
 * 支持缓存转移展示的分层组：展示时与等待中的加载器比较，选择要展示的广告
 */
public class CacheFirstStratifyGroup extends AdStratifyGroup {

    public CacheFirstStratifyGroup(AdGroupConfig groupConfig) {
        super(groupConfig);
        this.logPrefix = StringDecoder.decode("") + groupConfig.getGroupName() +
                StringDecoder.decode("") + groupConfig.getPositionId() +
                StringDecoder.decode("") + groupConfig.getGroupId() +
                StringDecoder.decode("");
    }

    @Override
    public boolean canShow() {
        AdLoader loader = obtainDefaultLoader();
        if (loader != null) {
            // 已转移展示的缓存加载器换成可用的缓存加载器，并继续检查
            if ((loader.isCache() || loader.isVADPosIdRequest() || loader.isHighEcpmPoolCache())
                    && loader.isHasTransferShow()) {
                AdLoader cacheLoader = obtainFromWorker(loader.isHighEcpmPoolCache());
                if (cacheLoader != null) {
                    String tip = logPrefix + StringDecoder.decode("")
                            + cacheLoader.getPositionId();
                    logBuffer.append(StringDecoder.decode(""));
                    removeAndDestroy(loader);
                    insertLoaderAtHead(cacheLoader);
                    return canShow();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void showAd(final Activity activity, final int showType) {
        String tip = logPrefix + StringDecoder.decode("") + logBuffer.toString();

        // 获取当前渲染位置的 AdLoader
        AdLoader preloadAdLoader = obtainDefaultLoader();

        // 等待队列中的第一个加载器
        AdLoader activeCache = (loaderList.size() > 0) ? loaderList.get(0) : null;
        
        if (preloadAdLoader == null) {
            fallbackTriggered = false;
            tip = logPrefix + StringDecoder.decode("");

            ErrorInfo errorInfo;
            if (getWorker().isLoading(positionId)) {
                errorInfo = new ErrorInfo(509, StringDecoder.decode(""));
            } else {
                errorInfo = new ErrorInfo(500, StringDecoder.decode(""));
            }
            notifyShowFailed(errorInfo);
            return;
        }
        
        // 建立父子关系
        preloadAdLoader.setParentAdLoaderStratifyGroup(this);

        tip = logPrefix + StringDecoder.decode("");
        
        // 当前加载器已转移展示
        if (preloadAdLoader.isHasTransferShow()) {
            tip = logPrefix + StringDecoder.decode("") +
                    preloadAdLoader.getPositionId();
            
            AdLoader bestCache = activeCache;
            if (bestCache != null) {
                tip = logPrefix + StringDecoder.decode("") +
                        bestCache.getPositionId();
            } else {
                // 等待队列为空时查找缓存加载器
                bestCache = obtainFromWorker(preloadAdLoader.isHighEcpmPoolCache());
                if (bestCache != null) {
                    tip = logPrefix + StringDecoder.decode("") +
                            bestCache.getPositionId();
                }
            }

            if (bestCache != null) {
                logBuffer.append(StringDecoder.decode(""));
                removeLoader(preloadAdLoader, false);
                insertLoaderAtHead(bestCache);
                showAd(activity, showType);
                return;
            }
            
            tip = logPrefix + StringDecoder.decode("");
            preloadAdLoader.showFailStat(StringDecoder.decode(""));
            notifyShowFailed(new ErrorInfo(503, StringDecoder.decode("")));
            return;
        }
        
        tip = logPrefix + StringDecoder.decode("") +
                preloadAdLoader.getPositionId();
        
        // 当前加载器未转移展示
        boolean canBeCached = AdCacheHelper.isCacheCandidate(preloadAdLoader);
        
        AdLoader targetLoader;
        
        if (!configEnabled) {
            // 比较当前加载器与等待中的加载器
            int compareCache = compareLoaders(preloadAdLoader, activeCache);
            if (compareCache < 0) {
                logBuffer.append(StringDecoder.decode(""));
                removeAndDestroy(activeCache);
                insertLoaderAtHead(activeCache);
                preloadAdLoader = activeCache;
            }
            
            targetLoader = createLoaderChain(preloadAdLoader, canBeCached);
            if (targetLoader != null) {
                logBuffer.append(StringDecoder.decode(""));
                removeAndDestroy(preloadAdLoader);
                insertLoaderAtHead(targetLoader);
                if (!preloadAdLoader.isCache()) {
                    cacheLoader(adKey, preloadAdLoader);
                    getWorker().onCacheUpdated(adKey);
                }
                tip = logPrefix + StringDecoder.decode("")
                        + targetLoader.getEcpm() + StringDecoder.decode("")
                        + preloadAdLoader.getEcpm()
                        + StringDecoder.decode("");
            } else {
                // 兜底，判断是否需要记录展示失败
                if (AdCacheHelper.isCacheType(preloadAdLoader)) {
                    StringDecoder.decode("");
                    String failTip = logPrefix + StringDecoder.decode("");
                    fallbackTriggered = false;
                    StatisticsReporter.report(preloadAdLoader.getStatisticsAdBean(), 1);

                    if (!preloadAdLoader.isCache()) {
                        cacheLoader(adKey, preloadAdLoader);
                        getWorker().onCacheUpdated(adKey);
                    } else {
                        String poolTip = logPrefix + StringDecoder.decode("");
                        preloadAdLoader.subCacheQuoteCount();
                    }
                    if (adListener != null) {
                        adListener.onAdShowFailed(new ErrorInfo(-500,
                                StringDecoder.decode("")));
                    }
                    return;
                }
                tip = logPrefix + StringDecoder.decode("");
                targetLoader = preloadAdLoader;
            }
        } else {
            // 并行逻辑
            AdLoader[] parallelLoaders = createLoaders(preloadAdLoader, canBeCached);
            targetLoader = parallelLoaders[0];
            AdLoader secondLoader = parallelLoaders[1];

            if (targetLoader != null) {
                // 缓存加载器减少引用计数
                if (preloadAdLoader.isCache()) {
                    preloadAdLoader.subCacheQuoteCount();
                }
                
                logBuffer.append(StringDecoder.decode(""));
                removeAndDestroy(preloadAdLoader);
                insertLoaderAtHead(targetLoader);
                
                if (!preloadAdLoader.isCache()) {
                    cacheLoader(adKey, preloadAdLoader);
                    getWorker().onCacheUpdated(adKey);
                }

                if (AdCacheHelper.isCacheType(preloadAdLoader)) {
                     StatisticsReporter.report(preloadAdLoader.getStatisticsAdBean(), 1);
                }
                tip = logPrefix + StringDecoder.decode("")
                        + targetLoader.getEcpm() + StringDecoder.decode("")
                        + preloadAdLoader.getEcpm()
                        + StringDecoder.decode("");
            } else {
                // 兜底，判断是否需要记录展示失败
                if (AdCacheHelper.isCacheType(preloadAdLoader)) {
                    StringDecoder.decode("");
                    String failTip = logPrefix + StringDecoder.decode("");
                    fallbackTriggered = false;
                    StatisticsReporter.report(preloadAdLoader.getStatisticsAdBean(), 1);

                    if (!preloadAdLoader.isCache()) {
                        cacheLoader(adKey, preloadAdLoader);
                        getWorker().onCacheUpdated(adKey);
                    } else {
                        String poolTip = logPrefix + StringDecoder.decode("");
                        preloadAdLoader.subCacheQuoteCount();
                    }
                    if (adListener != null) {
                        adListener.onAdShowFailed(new ErrorInfo(-500,
                                StringDecoder.decode("")));
                    }
                    return;
                }
                tip = logPrefix + StringDecoder.decode("");
                targetLoader = preloadAdLoader;
            }
            AdBiddingHelper.reportBiddingWin(targetLoader, preloadAdLoader, secondLoader);
        }

        AdLoader adLoader = targetLoader.toEntity(context, getWorker(), workerParams, positionId, adListener);
        adLoader.setParentAdLoaderStratifyGroup(this);
        adLoader.show(activity, showType);
    }
    
    /**
     * 释放展示加载器与预加载加载器
     */
    protected void releaseLoaders(AdLoader showAdLoader, AdLoader preloadAdLoader) {
        // 从父分层组中移除预加载加载器
        if (null != preloadAdLoader) {
            if (null != preloadAdLoader.getParentAdLoaderStratifyGroup()) {
                logBuffer.append(StringDecoder.decode(""));
                preloadAdLoader.getParentAdLoaderStratifyGroup().removeAndDestroy(preloadAdLoader);
            }
            if (!preloadAdLoader.isCache()) {
                cacheLoader(adKey, preloadAdLoader);
            }
        }

        // 释放非缓存的展示加载器
        if (!showAdLoader.isCache()) {
            logBuffer.append(StringDecoder.decode(""));
            removeAndDestroy(showAdLoader);
            cacheLoader(adKey, showAdLoader);
            insertLoaderAtHead(showAdLoader);
        }
    }
}
