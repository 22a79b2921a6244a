package com.zk.adengine.lk_view;

import unnamed.EngineUtil;

/**
 * A sequence of images shown one after another.
 */
public class Frame extends Image
{
    /**
     * Adds nothing to Image: it reads its xfermode and joins its group as an image does.
     */
    public Frame(EngineUtil engineUtil)
    {
        super(engineUtil);
    }
}
