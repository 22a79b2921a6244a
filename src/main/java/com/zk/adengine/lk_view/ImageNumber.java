package com.zk.adengine.lk_view;

import unnamed.EngineUtil;

/**
 * A number drawn with images.
 */
public class ImageNumber extends Image
{
    /**
     * Adds nothing to Image: it reads its xfermode and joins its group as an image does.
     */
    public ImageNumber(EngineUtil engineUtil)
    {
        super(engineUtil);
    }
}
