package com.xm.ark.adcore.ad.loader;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.xm.ark.adcore.ad.loader.cache.AdCacheKeyHelper;
import com.xm.ark.adcore.ad.loader.cache.AdLoaderCachePool;
import com.xm.ark.adcore.ad.loader.config.GlobalAdConfig;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;
import com.xm.ark.adcore.core.IAdListener2;
import com.xm.ark.adcore.core.bean.ErrorInfo;
import com.xm.ark.adcore.core.managers.BidRecordManager;
import com.xm.ark.base.utils.thread.ThreadUtils;
import com.obraren.step_obraren.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.LogUtils;

/**
 * 一个广告聚合层的组实现
 *
 */
public abstract class AdLoaderStratifyGroup{
	protected boolean sequential;
	protected boolean finished;
	protected boolean bidding;
	protected final String positionType;

	protected AdLoader headLoader;
	protected AdLoader tailLoader;
	protected final Context context;
	protected final AdWorker worker;
	protected List<AdLoader> loaderList;
	protected final int adType;
	protected boolean configEnabled;

	//日志拼接Builder
	protected StringBuffer logBuffer;
	//当前group类型使用前缀
	public String logPrefix;
	//当前Group打印唯一Tag，一下打印信息均采用该Tag进行打印，方便筛选
	public String logTag;
	protected final String adKey;
	protected boolean fallbackTriggered;
	protected long timeoutMillis;
	protected boolean loadStarted;
	protected String positionId;

	private final int groupIndex;

	@Nullable
	protected IAdListener2 adListener;

	protected AdLoaderStratifyGroup parentGroup;

	//worker中的下一组
	public AdLoaderStratifyGroup nextGroup;

	protected final AdWorkerParams workerParams;
	
	public AdLoaderStratifyGroup(AdGroupConfig config) {
		this.worker = config.getWorker();
		this.positionId = config.getPositionId();
		this.adType = config.getAdType();
		this.positionType = config.getPositionType();
		this.adKey = this.worker.getAdKey();
		this.adListener =config.getAdListener();
		this.workerParams = config.getWorkerParams();
		this.context = config.getContext();
		this.groupIndex = config.getGroupIndex();
		this.finished = false;

		this.logTag  = this.worker.getLogTag()+StringDecoder.decode("");

		this.loaderList = new ArrayList<>();
		this.configEnabled = GlobalAdConfig.getInstance().isEnabled();
		this.logBuffer = new StringBuffer();
	}

	public AdWorker getWorker() {
		return worker;
	}

	public void setParentGroup(AdLoaderStratifyGroup parentGroup) {
		if(parentGroup.getClass()!=getClass()){
			throw new IllegalArgumentException(StringDecoder.decode(""));
		}
		this.parentGroup = parentGroup;
	}

	public int getAdType() {
		return adType;
	}

	protected boolean isEmpty() {
		return this.headLoader == null;
	}

	/**
	 * 创建loader加载链
	 * @param parentLoader 父loader
	 * @param isBidding 是否为竞价
	 */
	protected AdLoader createLoaderChain(AdLoader parentLoader,boolean isBidding) {
		return AdLoaderChainFactory.createLoaderChain(positionType, worker, parentLoader, isBidding);
	}

	protected AdLoader createLoader(String adSrcId,int adType) {
		return worker.createLoader(adSrcId, positionId, adType);
	}

	public  boolean isNextLoader(AdLoader loader) {
		AdLoader nextLoader = obtainLoader(false);
		if(nextLoader != null && nextLoader==loader) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * 将loader从链表中移除，可选择是否断开该Loader的连接
	 */
	public void removeLoader(AdLoader loader, boolean destroy) {
		
		this.logBuffer.append(StringDecoder.decode("")).append(loader.getPositionId()).append(StringDecoder.decode("")).append(loader.getWeight()).append(StringDecoder.decode(""));
		
		detachLoaderFromChain(loader,destroy);
	}
	
	/**
	 * 从链表中移除loader，同时决定是否断开连接；非本组的loader交给其所属组处理
	 */
	private void detachLoaderFromChain(AdLoader loader, boolean destroy) {
		if(loader==null){
			return;
		}
		AdLoaderStratifyGroup parentGroup = loader.getParentAdLoaderStratifyGroup();
		if(parentGroup==this){
			AdLoader current = headLoader;
			if(loader!=current){
				while(current!=null && current!=loader ){
					current = current.getNextLoader();
				}
				if(current==headLoader){
					current = null;
				}
			}
			if(current!=null) {
				//说明该loader在链表中，进行一次移除操作
				if(current == headLoader) {
					this.headLoader = current.getNextLoader();
				}else if(current==tailLoader) {
					this.tailLoader = current.getPreLoader();
					if(current.getPreLoader()!=null) {
						current.getPreLoader().setNextLoader(null);
					}
				}else {
					if(current.getPreLoader()!=null) {
						current.getPreLoader().setNextLoader(current.getNextLoader());
					}
					if(current.getNextLoader()!=null) {
						current.getNextLoader().setPreLoader(current.getPreLoader());
					}
				}
				current.setPreLoader(null);
				current.setNextLoader(null);
				
			}
			if(destroy) {
				loader.disconnect();
			}
		}else {
			if(parentGroup!=null) {
				parentGroup.detachLoaderFromChain(loader, destroy);
			}else {
				if(loader.getPreLoader()!=null||loader.getNextLoader()!=null) {
					this.logBuffer.append(StringDecoder.decode(""));
					this.logBuffer.append(StringDecoder.decode(""));
				}
			}
		}
	}

	/**
	 * 释放链表头部的loader，可选择是否销毁
	 */
	public void releaseLoaders(boolean destroy) {
		AdLoader cacheLoader = headLoader;
		if(cacheLoader==null) {
			return;
		}
		if(destroy) {
			cacheLoader.destroy();
		}
		this.headLoader = null;
	}

	/**
	 * 获取链条中loader数量
	 */
	public int getLoaderCount(){
		int count = 0;
		AdLoader tempLoader = headLoader;
		while(tempLoader!=null) {
			tempLoader = tempLoader.getNextLoader();
			count++;
		}
		return count;
	}


	/**
	 * 将loader从链表中删除，并断开该loader的连接
	 */
	public void removeAndDestroy(AdLoader loader) {
		removeLoader(loader,true);
	}


	/**
	 * 获取当前广告聚合层的超时时间
	 */
	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	/**
	 * 在UI线程处理loader加载失败
	 */
	protected void postFailure(AdLoader failedLoader) {
		ThreadUtils.runInUIThread(() -> handleLoaderFailure(failedLoader),false);
	}

	private void handleLoaderFailure(AdLoader item){
		if(item.hasCallBackADLoadORADFailed){
			return;
		}
		item.markParentHasProcess();
		item.hasCallBackADLoadORADFailed = true;
		onLoaderFailed(item);
	}

	protected void postFailureWithBidding(AdLoader failedLoader) {
		ThreadUtils.runInUIThread(() -> handleBidLoaderFailure(failedLoader),false );
	}

	private void handleBidLoaderFailure(AdLoader item){
		if(item.hasCallBackADLoadORADFailed){
			return;
		}
		item.markParentHasProcess();
		item.hasCallBackADLoadORADFailed = true;
		onLoaderAbandoned(item);
		//竞价上报失败
		if (bidding) {
			BidRecordManager.getInstance().notifyLoaded(false, item.getStatisticsAdBean().getSessionId(), item.getSourceSessionId(), item.getStatisticsAdBean().getAdPosId(), item.getPositionId(),
					item.getPositionType(), item.getStatisticsAdBean().getTrueEcpm(), item.getStatisticsAdBean().getSourceId(), false, System.currentTimeMillis());
		}
	}

	protected abstract void onLoaderFailed(AdLoader item);

	protected abstract void onLoaderAbandoned(AdLoader loader);

	/**
	 * 清除worker中当前广告位的缓存
	 */
	protected void clearWorkerCache(AdLoader loader) {
		getWorker().clearCache(positionId);
	}


	protected AdLoader obtainFromWorker(boolean isRemove) {
		return worker.obtainCacheLoader(isRemove);
	}

	public AdLoader obtainDefaultLoader() {
		return obtainLoader(true);
	}

	public abstract AdLoader obtainLoader(boolean isRemove);

	public abstract void startLoading();

	public void startWithLoader(AdLoader loader) {
		logBuffer.append(StringDecoder.decode(""));
		
		this.headLoader = loader;
		this.tailLoader = loader;
		
		if(loader.getParentAdLoaderStratifyGroup()==null) {
			logBuffer.append(StringDecoder.decode(""));
			this.removeAndDestroy(loader);
			headLoader = loader;
			tailLoader = loader;
			loader.setParentAdLoaderStratifyGroup(this);
		}
	}

	// 检查前序 Loader 是否全部失败
	protected boolean allPrecedingFailed(AdLoader currentLoader) {
		AdLoader temp = headLoader;
		// 遍历链条中的所有Loader,检查它们是否全部加载失败（未成功且结果已加载）
		while (temp != currentLoader) {
			// 如果存在Loader尚未加载完成
			if(!temp.mHasLoadResult){
				return false;  // 直接返回false
			}
			
            // 检查当前Loader是否加载成功
            if (temp.loadSucceed) {
                // 加载成功不符合全部失败条件，直接返回false
                return false;
            }

			// 遍历结束检查
			temp = temp.getNextLoader();
			if (temp == null || temp.getWeight() > currentLoader.getWeight()) {
				break;
			}
		}
		return true;
	}

	// 将loader存入worker的缓存
	public void cacheLoader(String cacheKey, AdLoader loader) {
		worker.cacheLoader(cacheKey, loader);
	}

	// 回调广告展示失败
	protected void notifyShowFailed(ErrorInfo errorInfo) {
		if (adListener == null)
			return;
		this.adListener.onAdShowFailed(errorInfo);
	}

	// 从列表中选出未转移展示且加载成功的最优loader
	protected AdLoader selectBestLoader(List<AdLoader> list) {
		AdLoader best = null;
		if (list != null && list.size() != 0) {
			for (AdLoader item : list) {
				if (!item.isHasTransferShow() && item.loadSucceed && (best == null
						|| best.getEcpm() < item.getEcpm() || best.getEcpm() == item.getEcpm()
						&& (best.getPriority() < item.getPriority()
						|| best.getPriority() == item.getPriority() && best.getWeight() < item.getWeight()))) {
					best = item;
				}
			}
		}
		return best;
	}

	//创建多个独立LoaderChain
	protected AdLoader[] createLoaders(AdLoader item, boolean needOutSide) {
		return AdLoaderChainFactory.createLoaderChains(positionType, worker, item, needOutSide, false);
	}

	protected abstract void onAllFailed();

	protected void handleNoFill() {
		if (this.parentGroup != null)
			return;
		if (!checkLoaderChain()) {
			return;
		}
		// 整个广告流程无填充回调
		String msg = logPrefix + StringDecoder.decode("");
		onAllFailed();
	}

	public boolean checkLoaderChain() {
		AdLoader temp = headLoader;
		Set<AdLoader> adLoaderSet = new HashSet<>();
		while (temp != null) {
			if(!temp.isParentHasProcess()){
				return false;
			}
			if (adLoaderSet.contains(temp)) {
				this.logBuffer.append(StringDecoder.decode(""));
				logLoaderRange(headLoader, temp);
				this.logBuffer.append(StringDecoder.decode(""));
				AdLoader preLoader = temp.getPreLoader();
				if (preLoader != null) {
					preLoader.setNextLoader(null);
				}
				//此时表示查到了异常节点
				LogUtils.saveLogToFile(1,logBuffer.toString());
				temp = null;
			} else {
				adLoaderSet.add(temp);
				temp = temp.getNextLoader();
			}
		}
		return true;
	}

	private void logLoaderRange(AdLoader start, AdLoader end) {
		AdLoader temp = start;
		while (temp != null) {
			this.logBuffer.append(temp.getPositionId());
			this.logBuffer.append(StringDecoder.decode(""));
			temp = temp != end ? temp.getNextLoader() : null;
		}
	}

	protected int indexOfLoader(AdLoader loader) {
		int index = -1;
		AdLoader temp = headLoader;
		if (temp == null) {
			return index;
		}
		index = 0;
		while (temp != null && temp != loader) {
			temp = temp.getNextLoader();
			index++;
		}
		return index;
	}

	public void appendLoader(AdLoader loader) {
		logBuffer.append(StringDecoder.decode("")).append(loader.getPositionId()).append(StringDecoder.decode("")).append(loader.getWeight()).append(StringDecoder.decode(""));
		
		if(this.headLoader==null) {
			this.headLoader = loader;
		}else {
			this.tailLoader.setNextLoader(loader);
			loader.setPreLoader(tailLoader);
		}
		this.tailLoader = loader;

		loader.setParentAdLoaderStratifyGroup(this);
		loader.setCurrentIndex(indexOfLoader(loader));
	}
	
	public void insertLoaderAtHead(AdLoader loader) {
		
		this.logBuffer.append(StringDecoder.decode("")).append(loader.getPositionId()).append(StringDecoder.decode("")).append(loader.getWeight()).append(StringDecoder.decode(""));
		
		if(loader==this.headLoader) {
			return;
		}
		this.logBuffer.append(StringDecoder.decode(""));
		removeLoader(loader, false);
		if(headLoader!=null) {
			headLoader.setPreLoader(loader);
			loader.setNextLoader(headLoader);
			if(headLoader.getNextLoader() == null ) {
				tailLoader = headLoader;
			}
		}else {
			loader.setPreLoader(null);
			loader.setNextLoader(null);
			tailLoader = loader;
		}
		
		headLoader = loader;
		loader.setParentAdLoaderStratifyGroup(this);
		loader.setCurrentIndex(indexOfLoader(loader));
	}

	public abstract void showAd(Activity activity, int type);

	public void releaseListener() {
		this.adListener = null;
		if(parentGroup!=null) {
			parentGroup.releaseListener();
		}
	}

	/**
	 * 检查是否可以展示
	 */
	public abstract boolean canShow();

	public boolean isSequential() {
		return sequential;
	}

	protected int compareLoaders(AdLoader loader1, AdLoader loader2) {
		if (loader1 == null && loader2 == null) {
			return 0;
		} else if (loader1 != null && loader2 == null) {
			return 1;
		} else if (loader1 == null && loader2 != null) {
			return -1;
		}
		if (loader1.getEcpm() == loader2.getEcpm()) {
			if (loader1.getPriority() == loader2.getPriority()) {
				return loader1.getWeight() > loader2.getWeight() ? 1 : -1;
			}
			return loader1.getPriority() > loader2.getPriority() ? 1 : -1;
		}
		return loader1.getEcpm() > loader2.getEcpm() ? 1 : -1;
	}

	// 尝试降级
	protected boolean tryFallback(AdLoader currentLoader) {
		if (worker == null)
			return false;
		if (!worker.isFallbackEnabled()) {
			// 降级开关
			String msg = logPrefix + StringDecoder.decode("");
			return false;
		}
		AdLoader bestWaterfallLoader = AdLoaderCachePool.getWaterfallPool().peekBestLoader(worker.getCacheScope(), worker.getAdPosKey(),
                worker.getCacheCategory());
		if (bestWaterfallLoader == null) {

			String msg = logPrefix + StringDecoder.decode("");
			// 尝试寻找底价轮询Loader
			boolean bidPollingEnable = PollingConfigManager.getInstance().isPollingEnabled(worker.getAdPosKey(),AdCacheKeyHelper.resolveCacheKey( worker.getAdPosKey()));
			if (currentLoader == null && bidPollingEnable) {
				String pollingFallbackMsg = logPrefix + StringDecoder.decode("");
				AdLoader pollingLoader = AdLoaderCachePool.getPollingPool().takePollingLoader(worker.getPollingKey());
				if (pollingLoader != null) {
					String pollingLoaderMsg = logPrefix + StringDecoder.decode("") + pollingLoader.getPositionId()
							+ StringDecoder.decode("") + pollingLoader.getEcpmByProperty();
					
					logBuffer.append(StringDecoder.decode(""));
					startWithLoader(pollingLoader);
					fallbackTriggered = true;
					return true;
				}
			} else if (!bidPollingEnable) {
				String fallbackSwitchMsg = StringDecoder.decode("") + worker.getAdPosKey()
						+ StringDecoder.decode("");
			}
			return false;
		}
		if (bestWaterfallLoader.getTargetWorker() != worker) {

			String notSameWorker = logPrefix + StringDecoder.decode("");

			if (currentLoader == null) {
				AdLoader fallbackLoader = AdLoaderCachePool.getWaterfallPool().takeBestLoader(worker.getCacheScope(), worker.getAdPosKey(),
						worker.getCacheCategory());
				if (fallbackLoader != null) {
					String degradeSuccess = logPrefix + StringDecoder.decode("");
					
					logBuffer.append(StringDecoder.decode(""));
					startWithLoader(fallbackLoader);
					fallbackTriggered = true;
					return true;
				}
			} else {
				if (currentLoader.getEcpm() < bestWaterfallLoader.getEcpm()) {
					// 降级
					String degradeMsg = logPrefix + StringDecoder.decode("");

					AdLoader fallbackLoader = AdLoaderCachePool.getWaterfallPool().takeBestLoader(worker.getCacheScope(), worker.getAdPosKey(),
							worker.getCacheCategory());
					if (fallbackLoader != null) {
						logBuffer.append(StringDecoder.decode(""));
						removeAndDestroy(currentLoader);
						cacheLoader(adKey, currentLoader);
						if(currentLoader.getTargetWorker()!=null) {
							currentLoader.getTargetWorker().addEliminatedLoader(currentLoader.getSessionId(), currentLoader);
						}
						logBuffer.append(StringDecoder.decode(""));
						startWithLoader(fallbackLoader);
						fallbackTriggered = true;
						return true;
					}
				}
			}
		}else {
			String sameWorkerMsg = logPrefix + StringDecoder.decode("");
		}
		return false;
	}

    public boolean isFinished() {
        return finished;
    }

    public boolean isBidding() {
        return bidding;
    }

    public AdLoaderStratifyGroup getNextGroup() {
        return nextGroup;
    }

    public AdLoaderStratifyGroup getParentGroup() {
        return parentGroup;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public String getPositionId() {
        return positionId;
    }

    public String getPositionType() {
        return positionType;
    }

    public boolean isFallbackTriggered() {
        return fallbackTriggered;
    }

    // 链表中所有loader都已有结果且均未加载成功时返回true
    public boolean allLoadedFailed() {
        AdLoader currentLoader = headLoader;
        while (currentLoader != null) {
            if (!currentLoader.mHasLoadResult) {//只要有当前loader没有请求结果，返回false
                return false;
            }
            if (currentLoader.loadSucceed) {
                return false;
            }
            currentLoader = currentLoader.getNextLoader();
        }
        return true;
    }
}
