package com.xm.ark.adcore.ad.loader;

import android.os.Handler;
import android.os.Looper;

import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.IAdListener;
import com.xm.ark.base.utils.thread.ThreadUtils;
import com.obraren.step_obraren.StringDecoder;

import java.util.Observable;

/**
 * 广告加载链实现抽象基类
 */
public abstract class AbstractAdChain extends AdLoaderStratifyGroup {

    /**
     * 广告事件接收器
     */
    protected AdObservable observable;

    /**
     * 加载状态管理器, 此状态只在最顶层加载链上才有效
     */
    private final LoaderState loaderState = new LoaderState();

    /**
     * 主线程处理反馈消息
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 兜底广告源
     */
    private AdLoader fallbackLoader;

    /**
     * 标识广告链已经生成一条链路可使用
     */
    protected boolean resultHandled;

    private double lastEcpm = -1.0;

    public AbstractAdChain(AdGroupConfig groupConfig) {
        super(groupConfig);
    }

    /**
     * 处理广告加载成功的逻辑
     *
     * @param loader 广告源
     */
    private void handleLoadSuccess(AdLoader loader) {
        if (loader != null) {
            String message = logPrefix + StringDecoder.decode("")
                    + loader.getIndex() + StringDecoder.decode("")
                    + loader.getPositionId()
                    + StringDecoder.decode("")
                    + loader.getPositionId();
            logBuffer.append(StringDecoder.decode(""));
            // 设置其他源为废弃状态
            removeAndDestroy(loader);

            // 缓存赢的广告源
            cacheLoader(adKey, loader);
            logBuffer.append(StringDecoder.decode(""));

            // 将赢的广告源加入链表
            appendLoader(loader);
            sequential = true;
            loaderList.add(loader);
            if (getWorker() != null && getWorker().isLoadPending(positionId)) {
                worker.onAdLoadComplete(adKey);
            }

        } else {
            String message = logPrefix
                    + StringDecoder.decode("");
        }
        handleNoFill();
    }

    /**
     * 通知广告加载成功
     */
    private void notifyAdLoaded() {
        if (worker != null) {
            AdLoader loader = obtainDefaultLoader();
            if (null != loader) {
                worker.appendDebugInfo(StringDecoder.decode("")
                        + loader.getSource().getSourceType());
                worker.appendDebugInfo(StringDecoder.decode("")
                        + logBuffer);
                worker.appendDebugInfo(StringDecoder.decode("")
                        + loader.getWeight());
                worker.appendDebugInfo(StringDecoder.decode("")
                        + worker.getPositionInfo());
                worker.appendDebugInfo(StringDecoder.decode("")
                        + loader.getPositionId());
            }
        }
        AdLoader loader = obtainDefaultLoader();
        String sid = loader == null ? "" : loader.getPositionId();
        String message = logPrefix + StringDecoder.decode("")
                + sid + StringDecoder.decode("");
        // 通知广告加载成功
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    /**
     * 广告加载链请求广告源数据失败回调
     */
    private void notifyAdFailed() {
        if (worker != null) {
            worker.appendDebugInfo(StringDecoder.decode(""));
        }
        String message = logPrefix + StringDecoder.decode("");
        // 通知广告加载失败
        if (adListener != null) {
            adListener.onAdFailed(StringDecoder.decode(""));
        }
    }

    /**
     * 更新最优加载源
     */
    private void updateBestLoader() {
        AdLoader loader = this.headLoader;
        while (loader != null && loader.mHasLoadResult) {
            if (loaderState.firstPending != null) {
                // 找出第一个成功的源
                if (!loaderState.firstPending.loadSucceed) {
                    loaderState.firstPending = loader;
                }
            } else {
                loaderState.firstPending = loader;
            }
            loader = loader.getNextLoader();
        }
        // 将下个广告源的游标指向兜底源或下个源
        if (loaderState.firstPending != null) {
            if (fallbackLoader != null) {
                loaderState.nextLoader = this.fallbackLoader;
            } else {
                AdLoader next = loaderState.firstPending.getNextLoader();
                if (next != null) {
                    loaderState.nextLoader = next;
                } else if (this.parentGroup != null) {
                    // 如果当前链表已经是末端，就指向父链表
                    if (this.parentGroup.headLoader != null) {
                        loaderState.nextLoader = this.parentGroup.headLoader;
                    }
                }
            }
        }
    }

    private void onLoadTimeout() {
        this.bidding = true;
        this.fallbackTriggered = false;
        AdLoader loader = createLoader(adKey, 0);
        if (loader != null) {
            String message = logPrefix
                    + StringDecoder.decode("")
                    + loader.getPositionId();
            insertLoaderAtHead(loader);
            fallbackTriggered = true;
            dispatchLoadSuccess(loader);
            String message2 = logPrefix
                    + StringDecoder.decode("");
            onAllFailed();
        } else {
            String message = logPrefix
                    + StringDecoder.decode("");
            if (this.parentGroup == null) {
                AdLoaderStratifyGroup group = getWorker().getFirstGroup();
                while (group != null) {
                    if (group.loaderList.size() > 0) {
                        AdLoader bestLoader = selectBestLoader(group.loaderList);
                        if (bestLoader != null) {
                            String message2 = logPrefix
                                    + StringDecoder.decode("")
                                    + bestLoader.getPositionId();
                            insertLoaderAtHead(bestLoader);
                            fallbackTriggered = true;
                            loaderList.clear();
                            dispatchLoadSuccess(bestLoader);
                            break;
                        }
                    }
                    group = group.getNextGroup();
                }
                String message2 = logPrefix
                        + StringDecoder.decode("");
                onAllFailed();
            }
            if (!fallbackTriggered) {
                finishLoading();
            }
        }
    }

    private void scheduleStartLoading() {
        mainHandler.postDelayed(() -> onLoadTimeout(), timeoutMillis);
    }

    /**
     * 通知本源广告请求成功响应
     *
     * @param loader 完成加载的广告源
     */
    private void notifyLoaderReady(AdLoader loader) {
        String message = logPrefix + StringDecoder.decode("")
                + loader.getPositionId()
                + StringDecoder.decode("");
        // 通知广告加载成功
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    private LoaderState resolveLoaderState() {
        if (this.parentGroup != null && this.parentGroup instanceof AbstractAdChain) {
            LoaderState parentState = ((AbstractAdChain) this.parentGroup).resolveLoaderState();
            if (parentState.firstPending != null) {
                return parentState;
            }
        }

        return loaderState;
    }

    StringBuffer getLogBuffer() {
        return logBuffer;
    }

    protected LoaderState getLoaderState() {
        return resolveLoaderState();
    }

    @Override
    public AdLoader obtainLoader(boolean needReady) {
        AdLoader loader = findSucceedLoader(needReady);
        if (loader != null) {
            return loader;
        }
        //如果父级有效,让父级链表尝试去 获取
        return this.parentGroup != null
                ? this.parentGroup.obtainLoader(needReady)
                : null;
    }

    @Override
    protected void onLoaderAbandoned(AdLoader loader) {
        String message = logPrefix + StringDecoder.decode("") + loader.getIndex()
                + StringDecoder.decode("") + loader.getPositionId()
                + StringDecoder.decode("")
                + loader.getEcpm();
        logBuffer.append(StringDecoder.decode("")).append(loader.getPriority())
                .append(StringDecoder.decode(""))
                .append(StringDecoder.decode(""))
                .append(loader.getPositionId())
                .append(StringDecoder.decode(""))
                .append(loader.getWeight())
                .append(StringDecoder.decode(""));
        // 异步加载器执行完毕
        handleLoaderResult(loader);
        onAllFailed();
    }

    protected void requestShow() {
        if (hasObservers()) {
            AdEvent event = new AdEvent(AdEvent.TYPE_REQUEST);
            observable.notifyObservers(event);
        } else {
            if (tryFallback(null)) {
                this.fallbackTriggered = true;
            }

            AdLoader loader = obtainDefaultLoader();
            if (loader != null) {
                this.finished = true;
                this.fallbackTriggered = true;
                String message = logPrefix
                        + StringDecoder.decode("");
                ThreadUtils.runInUIThread(() -> notifyLoaderReady(loader));
            } else {
                String message = logPrefix
                        + StringDecoder.decode("");
                ThreadUtils.runInUIThread(() -> notifyAdFailed());
            }

            if (this.worker != null) {
                this.worker.onAdLoadComplete(this.adKey);
            }
        }
    }

    @Override
    public void releaseListener() {
        mainHandler.removeCallbacksAndMessages(null);
        super.releaseListener();
    }

    protected void dispatchLoadSuccess(AdLoader loader) {
        if (hasObservers()) {
            AdEvent event = new AdEvent(AdEvent.TYPE_REQUEST);
            event.source = this;
            observable.notifyObservers(event);
        } else {
            tryFallback(obtainDefaultLoader());

            String message = logPrefix
                    + StringDecoder.decode("");
            ThreadUtils.runInUIThread(() -> notifyAdLoaded());
            if (worker != null) {
                worker.onAdLoadComplete(adKey);
            }
        }
    }

    @Override
    protected void onLoaderFailed(AdLoader loader) {
        String message = logPrefix + StringDecoder.decode("") + loader.getIndex()
                + StringDecoder.decode("") + loader.getPositionId()
                + StringDecoder.decode("");

        logBuffer.append(StringDecoder.decode("")).append(loader.getPriority())
                .append(StringDecoder.decode(""))
                .append(StringDecoder.decode(""))
                .append(loader.getPositionId())
                .append(StringDecoder.decode(""))
                .append(loader.getWeight())
                .append(StringDecoder.decode(""));
        // 异步加载器执行完毕
        handleLoaderResult(loader);
        onAllFailed();
    }

    protected boolean hasObservers() {
        return this.observable != null && this.observable.countObservers() > 0;
    }

    protected void handleLoaderResult(AdLoader loader) {
        if (isEmpty()) {
            String message = logPrefix
                    + StringDecoder.decode("");
            return;
        }
        updateBestLoader();

        logBuffer.append(StringDecoder.decode(""));
        logBuffer.append(loader.getPositionId());
        logBuffer.append(StringDecoder.decode(""));
        logBuffer.append(loader.getWeight());
        logBuffer.append(StringDecoder.decode(""));
        if (loader.loadSucceed) {
            clearWorkerCache(loader);
            if (bidding) {
                handleLoadSuccess(loader);
                return;
            }
            // 当前面的源全部失败时，直接使用此源
            boolean succ = allPrecedingFailed(loader);
            if (!this.resultHandled && succ) {
                mainHandler.removeCallbacksAndMessages(null);
                this.fallbackTriggered = true;
                logBuffer.append(StringDecoder.decode(""));

                // 设置其他源为废弃状态
                removeAndDestroy(loader);

                // 缓存赢的广告源
                cacheLoader(adKey, loader);
                // 将赢的广告源放入链表最顶部
                insertLoaderAtHead(loader);
                String message = logPrefix + StringDecoder.decode("")
                        + loader.getIndex() + StringDecoder.decode("")
                        + loader.getPositionId()
                        + StringDecoder.decode("")
                        + loader.getPositionId();

                fallbackLoader = loader;

                this.dispatchLoadSuccess(loader);
                this.resultHandled = true;
            } else {
                // 兜底源为空或其权重大于当前源时，刷新兜底源
                if (fallbackLoader == null || fallbackLoader.getWeight() > loader.getWeight()) {
                    fallbackLoader = loader;
                }
                String message = logPrefix + StringDecoder.decode("")
                        + loader.getIndex() + StringDecoder.decode("")
                        + loader.getPositionId()
                        + StringDecoder.decode("")
                        + loader.getPositionId();

                // 设置其他源为废弃状态
                logBuffer.append(StringDecoder.decode(""));
                removeAndDestroy(loader);

                // 缓存赢的广告源
                cacheLoader(adKey, loader);
            }
            return;
        } else {
            String message = logPrefix + StringDecoder.decode("") + loader.getIndex()
                    + StringDecoder.decode("") + loader.getPositionId()
                    + StringDecoder.decode("")
                    + loader.getPositionId();
            if (bidding) {
                String message2 = logPrefix
                        + StringDecoder.decode("");
                return;
            }
            if (fallbackLoader != null && !resultHandled && allPrecedingFailed(fallbackLoader)) {
                mainHandler.removeCallbacksAndMessages(null);
                this.fallbackTriggered = true;
                String message2 = logPrefix + StringDecoder.decode("")
                        + fallbackLoader.getIndex() + StringDecoder.decode("")
                        + fallbackLoader.getPositionId()
                        + StringDecoder.decode("")
                        + fallbackLoader.getPositionId();
                insertLoaderAtHead(fallbackLoader);
                this.dispatchLoadSuccess(fallbackLoader);
                this.resultHandled = true;
                return;
            } else if (allLoadedFailed()) {
                if (fallbackLoader == null) {
                    mainHandler.removeCallbacksAndMessages(null);
                    this.fallbackTriggered = false;
                    this.releaseLoaders(true);
                    if (!this.bidding) {
                        String message2 = logPrefix
                                + StringDecoder.decode("");
                        finishLoading();
                    }
                }
            }
        }

        handleNoFill();
    }

    /**
     * 当广告源全部完成请求，停止加载周期
     */
    protected void finishLoading() {
        // 通知监听者广告价格
        if (hasObservers()) {
            if (lastEcpm >= 0.0) {
                AdEvent event = new AdEvent(AdEvent.TYPE_ECPM);
                event.ecpm = lastEcpm;
                observable.notifyObservers(event);
            }
        }

        // 加载完一个链表后尝试回调父链表
        if (parentGroup != null) {
            String message = logPrefix
                    + StringDecoder.decode("");
            logBuffer.setLength(0);
            parentGroup.startLoading();
        } else {
            // 所有请求回调完毕操作
            String message = logPrefix
                    + StringDecoder.decode("");
            requestShow();
            this.resultHandled = true;
        }
    }

    public void addObserver(AdObserver observer) {
        if (this.observable == null) {
            this.observable = new AdObservable();
        }
        this.observable.addObserver(observer);
    }

    /**
     * 启动具体的加载流程
     * 每次加载成功都会反馈给主链表来决策当前取得的广告是否满足条件
     */
    @Override
    public void startLoading() {
        loaderList.clear();
        if (isEmpty()) {
            finishLoading();
            return;
        }

        AdLoader slot = headLoader;
        do {
            if (slot != null) {
                String message = logPrefix + StringDecoder.decode("")
                        + slot.getIndex() + StringDecoder.decode("")
                        + slot.getPositionId() + StringDecoder.decode("")
                        + slot.getSource().getSourceType()
                        + StringDecoder.decode("");
                logBuffer.append(StringDecoder.decode("")).append(getAdType())
                        .append(StringDecoder.decode(""));
                slot.load();
                getWorker().onLoaderStarted(positionId);
            } else {
                break;
            }
            AdLoader next = slot.getNextLoader();
            // 记录链表末端广告源的价格
            if (next == null) {
                lastEcpm = slot.getEcpm();
            }
            slot = next;
        } while (true);
        scheduleStartLoading();
        loaderState.nextLoader = headLoader;
    }

    /**
     * 广告源加载完毕回调，可能成功，也可能失败
     */
    @Override
    protected void onAllFailed() {
        if (hasObservers()) {
            AdEvent event = new AdEvent(AdEvent.TYPE_UPDATE);
            observable.notifyObservers(event);
            return;
        }

        // 有可能是一级链表，也有可能是二级链表，需要基于具体情况判断触发下一条链表的数据拉取
        if (allLoadedFailed()) {
            if (this.parentGroup == null) {
                getWorker().onGroupLoadFinished(positionId);
            }
        } else if (checkLoaderChain() && !this.fallbackTriggered) {
            // 只有系统级链表可以启动下一条链表
            if (this.parentGroup == null) {
                getWorker().onGroupLoadFinished(positionId);
            }
        } else {
            if (bidding) {
                if (obtainDefaultLoader() != null) {
                    getWorker().onGroupLoadFinished(positionId);
                    return;
                } else if (this.parentGroup == null) {
                    getWorker().onGroupLoadFinished(positionId);
                    return;
                }
            }
            // 当源下一级链表无数据，当前链表条件无法满足，通知
            if (checkLoaderChain()) {
                getWorker().onGroupLoadFinished(positionId);
            }
        }
    }

    /**
     * 查找加载成功的广告源
     *
     * @return 加载成功的广告源
     */
    public AdLoader findSucceedLoader(boolean needReady) {
        if (this.fallbackTriggered) {
            // 搜索当前链表，是否存在可使用源
            if (this.headLoader != null) {
                return this.headLoader.getSucceedLoader();
            } else if (!needReady) {
                // 不需要准备状态，直接返回null即可，不需要进行广告源扩展
                return null;
            }
            // 从worker取最优源
            AdLoader loader = obtainFromWorker(false);
            if (loader != null) {
                String message = logPrefix
                        + StringDecoder.decode("")
                        + loader.getPositionId();
                // 成功获取到兜底源
                this.fallbackTriggered = true;
                insertLoaderAtHead(loader);
                return findSucceedLoader(needReady);
            }
        }
        return null;
    }

    public static final class LoaderState {
        public AdLoader firstPending;
        public AdLoader nextLoader;

        public LoaderState() {
        }
    }

    public static final class AdObservable extends Observable {
        public AdObservable() {
        }

        @Override
        public void notifyObservers(Object arg) {
            this.setChanged();
            super.notifyObservers(arg);
        }
    }

    public static final class AdEvent {
        public static final String TYPE_UPDATE = StringDecoder.decode("");
        public static final String TYPE_REQUEST = StringDecoder.decode("");
        public static final String TYPE_ECPM = StringDecoder.decode("");
        public final String type;
        public AbstractAdChain source;
        public double ecpm;

        public AdEvent(String type) {
            this.type = type;
        }
    }

}
