package com.xm.ark.adcore.ad.loader;

import android.app.Activity;

import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.obraren.step_obraren.StringDecoder;

import unnamed.AdStatisticsHelper;

/**
 * 支持缓存转移展示的分层组：展示时与等待中的加载器比较，选择要展示的广告
 */
public class CacheFirstStratifyGroup extends AdStratifyGroup {

    public CacheFirstStratifyGroup(AdGroupConfig groupConfig) {
        super(groupConfig);
        this.tag = StringDecoder.decode("") + this.stratifyName +
                StringDecoder.decode("") + groupConfig.getSceneId() +
                StringDecoder.decode("") + this.groupId +
                StringDecoder.decode("");
    }

    @Override
    public boolean transferCacheIfNeeded() {
        AdLoader loader = getFirstLoader();
        if (loader != null) {
            // 已转移展示的缓存加载器换成可用的缓存加载器，并继续检查
            if ((loader.isCache() || loader.isVADPosIdRequest() || loader.isHighEcpmPoolCache())
                    && loader.isHasTransferShow()) {
                AdLoader cacheLoader = findCacheLoader(loader.isHighEcpmPoolCache());
                if (cacheLoader != null) {
                    String tip = tag + StringDecoder.decode("")
                            + cacheLoader.getPositionId();
                    logBuilder.append(StringDecoder.decode(""));
                    removeLoader(loader);
                    setCurrentLoader(cacheLoader);
                    return transferCacheIfNeeded();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void showAd(final Activity activity, final int loaderIndex) {
        String tip = tag + StringDecoder.decode("") + logBuilder.toString();

        // 获取当前渲染位置的 AdLoader
        AdLoader preloadAdLoader = getFirstLoader();

        // 等待队列中的第一个加载器
        AdLoader activeCache = (waitingLoaders.size() > 0) ? waitingLoaders.get(0) : null;
        
        if (preloadAdLoader == null) {
            showing = false;
            tip = tag + StringDecoder.decode("");

            ErrorInfo errorInfo;
            if (getCacheManager().hasStrategy(scene)) {
                errorInfo = new ErrorInfo(509, StringDecoder.decode(""));
            } else {
                errorInfo = new ErrorInfo(500, StringDecoder.decode(""));
            }
            notifyShowError(errorInfo);
            return;
        }
        
        // 建立父子关系
        preloadAdLoader.setParentAdLoaderStratifyGroup(this);

        tip = tag + StringDecoder.decode("");
        
        // PART 1: 当前加载器已转移展示
        if (preloadAdLoader.isHasTransferShow()) {
            tip = tag + StringDecoder.decode("") +
                    preloadAdLoader.getPositionId();
            
            AdLoader bestCache = activeCache;
            if (bestCache != null) {
                tip = tag + StringDecoder.decode("") +
                        bestCache.getPositionId();
            } else {
                // 等待队列为空时查找缓存加载器
                bestCache = findCacheLoader(preloadAdLoader.isHighEcpmPoolCache());
                if (bestCache != null) {
                    tip = tag + StringDecoder.decode("") +
                            bestCache.getPositionId();
                }
            }

            if (bestCache != null) {
                logBuilder.append(StringDecoder.decode(""));
                detachLoader(preloadAdLoader, false);
                setCurrentLoader(bestCache);
                showAd(activity, loaderIndex);
                return;
            }
            
            tip = tag + StringDecoder.decode("");
            preloadAdLoader.showFailStat(StringDecoder.decode(""));
            notifyShowError(new ErrorInfo(503, StringDecoder.decode("")));
            return;
        }
        
        tip = tag + StringDecoder.decode("") +
                preloadAdLoader.getPositionId();
        
        // PART 2: 当前加载器未转移展示
        boolean canBeCached = AdCacheHelper.isNeedCache(preloadAdLoader);
        
        AdLoader targetLoader;
        
        if (!parallelMode) {
            // 比较当前加载器与等待中的加载器
            int compareCache = compareLoaders(preloadAdLoader, activeCache);
            if (compareCache < 0) {
                logBuilder.append(StringDecoder.decode(""));
                removeLoader(activeCache);
                setCurrentLoader(activeCache);
                preloadAdLoader = activeCache;
            }
            
            targetLoader = pickLoader(preloadAdLoader, canBeCached);
            if (targetLoader != null) {
                logBuilder.append(StringDecoder.decode(""));
                removeLoader(preloadAdLoader);
                setCurrentLoader(targetLoader);
                if (!preloadAdLoader.isCache()) {
                    reportPriority(priorityTag, preloadAdLoader);
                    getCacheManager().removeByKey(priorityTag);
                }
                tip = tag + StringDecoder.decode("")
                        + targetLoader.getEcpm() + StringDecoder.decode("")
                        + preloadAdLoader.getEcpm()
                        + StringDecoder.decode("");
            } else {
                // PART 3: 兜底，判断是否需要记录展示失败
                if (AdCacheHelper.shouldReportShowFail(preloadAdLoader)) {
                    StringDecoder.decode("");
                    String failTip = tag + StringDecoder.decode("");
                    showing = false;
                    AdStatisticsHelper.reportShowFail(preloadAdLoader.getStatisticsAdBean(), 1);

                    if (!preloadAdLoader.isCache()) {
                        reportPriority(priorityTag, preloadAdLoader);
                        getCacheManager().removeByKey(priorityTag);
                    } else {
                        String poolTip = tag + StringDecoder.decode("");
                        preloadAdLoader.subCacheQuoteCount();
                    }
                    if (adListener != null) {
                        adListener.onAdShowFailed(new ErrorInfo(-500,
                                StringDecoder.decode("")));
                    }
                    return;
                }
                tip = tag + StringDecoder.decode("");
                targetLoader = preloadAdLoader;
            }
        } else {
            // 并行逻辑
            AdLoader[] parallelLoaders = pickLoaders(preloadAdLoader, canBeCached);
            targetLoader = parallelLoaders[0];
            AdLoader secondLoader = parallelLoaders[1];

            if (targetLoader != null) {
                // 缓存加载器减少引用计数
                if (preloadAdLoader.isCache()) {
                    preloadAdLoader.subCacheQuoteCount();
                }
                
                logBuilder.append(StringDecoder.decode(""));
                removeLoader(preloadAdLoader);
                setCurrentLoader(targetLoader);
                
                if (!preloadAdLoader.isCache()) {
                    reportPriority(priorityTag, preloadAdLoader);
                    getCacheManager().removeByKey(priorityTag);
                }

                if (AdCacheHelper.shouldReportShowFail(preloadAdLoader)) {
                     AdStatisticsHelper.reportShowFail(preloadAdLoader.getStatisticsAdBean(), 1);
                }
                tip = tag + StringDecoder.decode("")
                        + targetLoader.getEcpm() + StringDecoder.decode("")
                        + preloadAdLoader.getEcpm()
                        + StringDecoder.decode("");
            } else {
                // PART 3: 兜底，判断是否需要记录展示失败
                if (AdCacheHelper.shouldReportShowFail(preloadAdLoader)) {
                    StringDecoder.decode("");
                    String failTip = tag + StringDecoder.decode("");
                    showing = false;
                    AdStatisticsHelper.reportShowFail(preloadAdLoader.getStatisticsAdBean(), 1);

                    if (!preloadAdLoader.isCache()) {
                        reportPriority(priorityTag, preloadAdLoader);
                        getCacheManager().removeByKey(priorityTag);
                    } else {
                        String poolTip = tag + StringDecoder.decode("");
                        preloadAdLoader.subCacheQuoteCount();
                    }
                    if (adListener != null) {
                        adListener.onAdShowFailed(new ErrorInfo(-500,
                                StringDecoder.decode("")));
                    }
                    return;
                }
                tip = tag + StringDecoder.decode("");
                targetLoader = preloadAdLoader;
            }
            LoaderReleaseHelper.releaseLoaders(targetLoader, preloadAdLoader, secondLoader);
        }

        AdLoader adLoader = targetLoader.toEntity(adContext, getCacheManager(), requestParam, scene, adListener);
        adLoader.setParentAdLoaderStratifyGroup(this);
        adLoader.show(activity, loaderIndex);
    }
    
    /**
     * 释放展示加载器与预加载加载器
     */
    @Override
    protected void releaseLoaders(AdLoader showAdLoader, AdLoader preloadAdLoader) {
        // 从父分层组中移除预加载加载器
        if (null != preloadAdLoader) {
            if (null != preloadAdLoader.getParentAdLoaderStratifyGroup()) {
                logBuilder.append(StringDecoder.decode(""));
                preloadAdLoader.getParentAdLoaderStratifyGroup().removeLoader(preloadAdLoader);
            }
            if (!preloadAdLoader.isCache()) {
                reportPriority(priorityTag, preloadAdLoader);
            }
        }

        // 释放非缓存的展示加载器
        if (!showAdLoader.isCache()) {
            logBuilder.append(StringDecoder.decode(""));
            removeLoader(showAdLoader);
            reportPriority(priorityTag, showAdLoader);
            setCurrentLoader(showAdLoader);
        }
    }
}
