package com.xm.ark.adcore.ad.loader;

import android.app.Activity;

import com.obraren.step_obraren.StringDecoder;

/**
 * 价格阈值分层组：根据最小/最大 ECPM 模式进行价格干预
 */
public class EcpmThresholdStratifyGroup extends AdStratifyGroup {

    public EcpmThresholdStratifyGroup(AdGroupConfig groupConfig) {
        super(groupConfig);

        String modeTag = StringDecoder.decode("");
        String modeName = "";
        
        if (AdModeUtil.isBiddingMode()) {
            modeName = StringDecoder.decode("");
        } else if (AdModeUtil.isMaxEcpmMode()) {
            modeName = StringDecoder.decode("");
        } else if (AdModeUtil.isMultiLevel()) {
            modeName = StringDecoder.decode("");
        } else if (AdModeUtil.isMinEcpmMode()) {
            modeTag = StringDecoder.decode("");
            modeName = StringDecoder.decode("");
        }

        this.logPrefix = modeTag + StringDecoder.decode("") + groupConfig.getGroupName() +
                StringDecoder.decode("") + groupConfig.getPositionId() +
                StringDecoder.decode("") + groupConfig.getGroupId() +
                StringDecoder.decode("") + modeName +
                StringDecoder.decode("");
    }

    /**
     * 检查 ECPM 是否命中当前模式的阈值条件
     * 
     * @param loader AD 加载器
     * @return true 表示命中阈值条件
     */
    private boolean isEcpmQualified(AdLoader loader) {
        double ecpm = loader.getEcpm();
        String tip = logPrefix + StringDecoder.decode("") + ecpm;

        if (AdModeUtil.isMaxEcpmMode()) {
            // 最大 ECPM 模式：ECPM 不高于阈值
            double maxEcpm = AdModeUtil.getMaxEcpm() != null ? AdModeUtil.getMaxEcpm() : 0D;
            tip = logPrefix + StringDecoder.decode("") + maxEcpm;
            return ecpm <= maxEcpm;
        } else if (AdModeUtil.isMinEcpmMode()) {
            // 最小 ECPM 模式：ECPM 低于阈值
            Double minEcpm = AdModeUtil.getMinEcpm();
            tip = logPrefix + StringDecoder.decode("") + minEcpm;
            return minEcpm != null && ecpm < minEcpm;
        }
        
        return false;
    }

    /**
     * 判断是否为竞价模式或多层瀑布流
     * 
     * @return true 表示竞价模式或多层瀑布流
     */
    private boolean isBiddingOrMultilevel(AdLoader loader) {
        return loader != null && (loader.isBiddingMode() || loader.isMultilevelMode());
    }

    /**
     * 加载准备阶段 - 只过滤竞价和多层瀑布流的价格
     */
    @Override
    protected void onPrepare(AdLoader loader) {
        String tip = logPrefix + StringDecoder.decode("");
        
        // 只对竞价和多层瀑布流进行 ECPM 过滤，普通广告不过滤
        if (isBiddingOrMultilevel(loader) && isEcpmQualified(loader)) {
            tip = logPrefix + StringDecoder.decode("") + loader.getSceneAdId()
                    + StringDecoder.decode("") + loader.getPositionId() + StringDecoder.decode("") + loader.getEcpm() + StringDecoder.decode("");
            return;
        }
        
        super.onPrepare(loader);
    }

    /**
     * 将loader存入worker的缓存；命中阈值条件的竞价和多层瀑布流不缓存
     *
     * @param cacheKey 缓存key
     */
    @Override
    public void cacheLoader(String cacheKey, AdLoader loader) {
        String tip = logPrefix + StringDecoder.decode("");
        
        // 只对竞价和多层瀑布流进行 ECPM 过滤，普通广告不过滤
        if (isBiddingOrMultilevel(loader) && isEcpmQualified(loader)) {
            tip = logPrefix + StringDecoder.decode("") + loader.getSceneAdId()
                    + StringDecoder.decode("") + loader.getPositionId() + StringDecoder.decode("") + loader.getEcpm() + StringDecoder.decode("");
            return;
        }
        super.cacheLoader(cacheKey, loader);
    }

    @Override
    public void showAd(Activity activity, int position) {
        // 价格阈值分层组不处理广告展示
    }

    @Override
    public boolean canShow() {
        // 价格阈值分层组不进行缓存转移
        return false;
    }

    protected boolean canShowLoader(AdLoader adLoader) {
        return false;
    }

    /**
     * 释放展示加载器；命中阈值条件时只移除，不上报
     */
    protected void releaseLoaders(AdLoader showAdLoader, AdLoader preloadAdLoader) {
        if (showAdLoader != null) {
            double ecpm = showAdLoader.getEcpm();
            String tip = logPrefix + StringDecoder.decode("");
            
            if (isEcpmQualified(showAdLoader)) {
                if (AdModeUtil.isMaxEcpmMode()) {
                    tip = logPrefix + StringDecoder.decode("");
                    logBuffer.append(StringDecoder.decode(""));
                } else if (AdModeUtil.isMinEcpmMode()) {
                    tip = logPrefix + StringDecoder.decode("") + showAdLoader.positionId + 
                            StringDecoder.decode("") + ecpm + StringDecoder.decode("");
                    logBuffer.append(StringDecoder.decode(""));
                }
                removeAndDestroy(showAdLoader);
            } else {
                logBuffer.append(StringDecoder.decode(""));
                removeAndDestroy(showAdLoader);
                cacheLoader(adKey, showAdLoader);
                insertLoaderAtHead(showAdLoader);
            }
        }
    }
}
