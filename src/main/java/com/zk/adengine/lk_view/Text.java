package com.zk.adengine.lk_view;

import unnamed.EngineUtil;

/**
 * A text element, a child of its group.
 */
public class Text extends SceneNode
{
    public Text(EngineUtil engineUtil)
    {
        super(engineUtil);
    }

    /**
     * A text always joins its group as a child, through setParent.
     */
    public void setParentGroup(SceneNode group)
    {
        setParent(group);
    }
}
