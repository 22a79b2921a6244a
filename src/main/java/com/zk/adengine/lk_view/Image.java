package com.zk.adengine.lk_view;

import org.xmlpull.v1.XmlPullParser;

import unnamed.EngineUtil;

/**
 * An image element; with an xfermode, or in a group that is not layered, it is a child of its
 * group, else it is one of the group's images.
 */
public class Image extends SceneNode
{
    private String xfermode;

    public Image(EngineUtil engineUtil)
    {
        super(engineUtil);
    }

    @Override
    public boolean parseNode(XmlPullParser parser, String stopName)
    {
        // Read before the base parse moves the parser on, so the value comes from this element's
        // own tag; null when the attribute is absent.
        xfermode = parser.getAttributeValue(null, "xfermode");
        return super.parseNode(parser, stopName);
    }

    public String getXfermode()
    {
        return xfermode;
    }

    /**
     * Joins the group as a child through setParent.
     */
    public void setParentGroup(SceneNode group)
    {
        setParent(group);
    }
}
