/*
 * Builds one group of a scene from XML and keeps its subtree in step at runtime. parseNode reads
 * the group's attributes into Property objects, then walks the tags that follow. It hands each
 * known tag to a handler from the parsers map, which builds the child (image, frame, text, image
 * number, slider, button, nested group or animation). At the group's own end tag it binds its
 * properties. Absolute position, alpha, rotation and visibility are computed up the parent chain,
 * so changes are pushed down to children through notifyChildren and to buttons through
 * updateLayout.
 */
package com.zk.adengine.lk_view;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import unnamed.ActionTarget;
import unnamed.AlphaAnimation;
import unnamed.Animation;
import unnamed.Button;
import unnamed.ElementParser;
import unnamed.EngineUtil;
import unnamed.PositionAnimation;
import unnamed.Property;
import unnamed.RotationAnimation;
import unnamed.SceneChild;
import unnamed.Slider;

public class SceneNode implements Property.Listener,SceneChild,ActionTarget
{
    protected EngineUtil engineUtil;
    private SceneNode parent;
    protected ArrayList<SceneChild> children;
    private ArrayList<Animation> animations;
    private ArrayList<Slider> sliders;
    private ArrayList<Button> buttons;
    protected ArrayList<Image> images;
    private float layoutX;
    private float layoutY;
    private float scrollX;
    protected float scrollY;
    /**
     * Multiplier on the 0–255 scale applied on top of the alpha property; it starts at 255 so it
     * has no effect until setExtraAlpha changes it.
     */
    private float extraAlpha;
    private float extraRotation;
    private float extraRotationX;
    private float extraRotationY;
    /**
     * A plain value read once from the "active" attribute (default 1) and afterwards changed only
     * by setActive; it multiplies into getVisibility.
     */
    private float active;

    protected String name;

    protected Object tag;

    protected Property x,y,width,height,alpha,visibility,clip;
    private Property rotation,rotationX,rotationY,layered;

    /**
     * Tag name to handler; parseNode skips any start tag with no entry here.
     */
    protected HashMap<String, ElementParser<XmlPullParser, Void>> parsers;

    /**
     * Registers the tag handlers but creates no properties; x, y, visibility and the rest stay
     * null until parseNode runs.
     */
    public SceneNode(EngineUtil engineUtil)
    {
        this.engineUtil = engineUtil;
        this.children = new ArrayList<>();
        this.extraAlpha = 255;
        this.animations = new ArrayList<>();
        this.sliders = new ArrayList<>();
        this.buttons = new ArrayList<>();
        this.images = new ArrayList<>();

        registerParsers();
    }

    /**
     * The nested group inherits this node's tag before parsing and recursively consumes the parser
     * up to its own Group end tag; it is linked as a child and made findable by name only if that
     * parse succeeds.
     */
    private void parseGroup(XmlPullParser parser)
    {
        SceneNode node = new SceneNode(engineUtil);
        node.setTag(tag);

        if (node.parseNode(parser, "Group"))
        {
            node.setParent(this);
            if (node.getName() != null)
                engineUtil.nodeMap.put(node.getName(), node);
        }
    }

    /**
     * Unlike a nested group, the text node gets its tag only after a successful parse.
     */
    private void parseText(XmlPullParser parser)
    {
        Text node = new Text(engineUtil);

        if (node.parseNode(parser, "Text"))
        {
            node.setTag(tag);
            node.setParentGroup(this);

            if (node.getName() != null)
                engineUtil.nodeMap.put(node.getName(), node);
        }
    }

    /**
     * Every property change is forwarded to all children whatever the key, since their absolute
     * values derive from this node.
     */
    @Override
    public void onPropertyChanged(String key,float val)
    {
        for (SceneChild child : children)
            child.notifyChildren(key);

        if (key.equals("x") || key.equals("y"))
            for (Button button : buttons)
                button.updateLayout();

        // The effective visibility, including parents and active, decides the action. A nonzero
        // value plays this group's animations and shows its sliders, and zero stops and hides
        // them.
        if (key.equals("visibility"))
        {
            if (getVisibility() != 0)
            {
                playAnimations();
                for (Slider slider : sliders)
                    slider.setVisibleState("true");
            }
            else
            {
                stopAnimations();
                for (Slider slider : sliders)
                    slider.setVisibleState("false");
            }

            // The value is written as a float string, for example "1.0" or "0.0".
            if (name != null)
                engineUtil.setVariable(name + ".visibility", "" + getVisibility());
        }
    }

    /**
     * Animations are registered with the engine and also kept here so play, stop and reset can
     * reach them.
     */
    private void parseRotationAnimation(XmlPullParser parser)
    {
        RotationAnimation rotationAnimation = new RotationAnimation(this);
        if (rotationAnimation.parse(parser))
        {
            engineUtil.registerAnimation(rotationAnimation);
            animations.add(rotationAnimation);
        }
    }

    /**
     * The button is given its parent before parsing and, on success, goes into the engine's node
     * list rather than into this node's children.
     */
    private void parseButton(XmlPullParser parser)
    {
        Button button = new Button(engineUtil);
        button.setParent(this);
        if (button.parseNode(parser, "Button"))
        {
            engineUtil.nodeList.add(button);
            if (button.getName() != null)
                engineUtil.nodeMap.put(button.getName(), button);
        }
    }

    public void addButton(Button button)
    {
        buttons.add(button);
    }

    private void addImage(Image image)
    {
        images.add(image);
    }

    @Override
    public void resetAnimations()
    {
        for (Animation animation : animations)
            animation.reset();
    }

    private void parsePositionAnimation(XmlPullParser parser)
    {
        PositionAnimation positionAnimation = new PositionAnimation(this);
        if (positionAnimation.parse(parser))
        {
            engineUtil.registerAnimation(positionAnimation);
            animations.add(positionAnimation);
        }
    }

    private void parseImage(XmlPullParser parser)
    {
        Image image = new Image(engineUtil);

        // An image becomes a standalone child unless this group is layered (layered == 1) and the
        // image has no xfermode; in that case it is only collected into images, without a tag or
        // parent link.
        if (image.parseNode(parser, "Image"))
            if (layered.getValue() != 1 || !TextUtils.isEmpty(image.getXfermode()))
                addImageChild(image);
            else
                addImage(image);
    }

    private void parseImageNumber(XmlPullParser parser)
    {
        ImageNumber node = new ImageNumber(engineUtil);

        if (node.parseNode(parser, "ImageNumber"))
        {
            node.setTag(tag);
            node.setParentGroup(this);

            if (node.getName() != null)
                engineUtil.nodeMap.put(node.getName(), node);
        }
    }

    private void parseAlphaAnimation(XmlPullParser parser)
    {
        AlphaAnimation anim = new AlphaAnimation(this);
        if (anim.parse(parser))
        {
            engineUtil.registerAnimation(anim);
            animations.add(anim);
        }
    }

    private void addImageChild(Image image)
    {
        image.setTag(tag);
        image.setParentGroup(this);

        if (image.getName() != null)
            engineUtil.nodeMap.put(image.getName(), image);
    }

    private void parseFrame(XmlPullParser parser)
    {
        Frame node = new Frame(engineUtil);

        if (node.parseNode(parser, "Frame"))
        {
            node.setTag(tag);
            node.setParentGroup(this);

            if (node.getName() != null)
                engineUtil.nodeMap.put(node.getName(), node);
        }
    }

    /**
     * Sliders are kept locally as well so visibility changes can show or hide them.
     */
    private void parseSlider(XmlPullParser parser)
    {
        Slider slider = new Slider(engineUtil);
        if (slider.parseNode(parser, "Slider"))
        {
            engineUtil.nodeList.add(slider);
            if (slider.getName() != null)
                engineUtil.nodeMap.put(slider.getName(), slider);
            sliders.add(slider);
        }
    }

    /**
     * Only "play" and "stop" are handled; any other action is ignored.
     */
    @Override
    public void onAction(String action)
    {
        if (action.equals("play"))
            playAnimations();
        else if (action.equals("stop"))
            stopAnimations();
    }

    @Override
    public void notifyChildren(String property)
    {
        for (SceneChild child : children)
            child.notifyChildren(property);
    }

    /**
     * Passes the action only to children that implement ActionTarget; this node does not act on it
     * itself.
     */
    @Override
    public void dispatchToChildren(String action)
    {
        for (SceneChild child : children)
            if (child instanceof ActionTarget)
                ((ActionTarget)child).dispatchToChildren(action);
    }

    @Override
    public void playAnimations()
    {
        for (Animation animation : animations)
            animation.play();
    }

    /**
     * "toggle" sets 0 when the value is exactly 1 and 1 otherwise, so 0.5 becomes 1; unrecognised
     * states are ignored.
     */
    @Override
    public void setVisibleState(String state)
    {
        if (state.equals("true"))
            visibility.setValue(1);
        else if (state.equals("false"))
            visibility.setValue(0);
        else if (state.equals("toggle"))
            visibility.setValue(visibility.getValue() == 1 ? 0 : 1);
    }

    @Override
    public void stopAnimations()
    {
        for (Animation animation : animations)
            animation.stop();
    }

    @Override
    public EngineUtil getEngineUtil()
    {
        return engineUtil;
    }

    @Override
    public void onResize(float width, float height) {
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * The parent's absolute alpha (0–255) is scaled to 0–1, then multiplied by this node's alpha
     * and extraAlpha/255 and rounded. For example, parent 128 with own alpha 255 and extraAlpha
     * 255 gives 0.502 × 255 + 0.5 = 128.5, truncated to 128. A root with alpha 200 gives 200.
     */
    public float getAbsoluteAlpha()
    {
        float alpha = 1.0f;
        if (parent != null)
            alpha = parent.getAbsoluteAlpha() / 255.0f;

        return (int) (alpha * this.alpha.getValue() * extraAlpha / 255.0f + 0.5f);
    }

    /**
     * Rotations add up the chain, so a child of a node at 30 with its own rotation 15 and
     * extraRotation 0 reports 45.
     */
    public float getAbsoluteRotation() {
        float rot = 0;
        if (parent != null)
            rot = parent.getAbsoluteRotation();

        return rot + rotation.getValue() + extraRotation;
    }

    public float getAbsoluteRotationX() {
        float rot = 0;
        if (parent != null)
            rot = parent.getAbsoluteRotationX();

        return rot + rotationX.getValue() + extraRotationX;
    }

    public float getAbsoluteRotationY() {
        float rot = 0;
        if (parent != null)
            rot = parent.getAbsoluteRotationY();

        return rot + rotationY.getValue() + extraRotationY;
    }

    /**
     * Multiplies visibility and active down the chain, so a zero anywhere above, or an inactive
     * node, makes this node report 0.
     */
    public float getVisibility()
    {
        float vis = 1;
        if (parent != null)
            vis = parent.getVisibility();
        return vis * visibility.getValue() * active;
    }

    /**
     * Reads the attributes of the current start tag, then consumes events until the end tag named
     * stopName. It returns true only there, after binding properties. Reaching the end of the
     * document or catching any throwable returns false without binding, and callers then leave the
     * node unregistered.
     */
    public boolean parseNode(XmlPullParser parser,String stopName)
    {
        try
        {
            this.name = parser.getAttributeValue(null, "name");

            this.x = new Property(engineUtil, "x", parser.getAttributeValue(null,"x"), 0, null, true);
            this.y = new Property(engineUtil, "y",parser.getAttributeValue(null,"y"), 0, null, true);

            // Short attribute names win over long ones, here w over width, h over height and below
            // rotation over angle.
            String w = parser.getAttributeValue(null, "w");
            if (w == null)
                w = parser.getAttributeValue(null, "width");
            this.width = new Property(engineUtil,"width",w, 0, null, true);

            String h = parser.getAttributeValue(null, "h");
            if (h == null)
                h = parser.getAttributeValue(null, "height");
            this.height = new Property(engineUtil, "height",h, 0, null, true);

            this.alpha = new Property(engineUtil, "alpha",parser.getAttributeValue(null,"alpha"), 255, null, false);

            String rotationVal = parser.getAttributeValue(null, "rotation");
            if (rotationVal == null)
                rotationVal = parser.getAttributeValue(null, "angle");
            this.rotation = new Property(engineUtil, "rotation",rotationVal, 0, null, false);
            this.rotationX = new Property(engineUtil, "rotationX", parser.getAttributeValue(null, "rotationX"), 0, null, false);
            this.rotationY = new Property(engineUtil,"rotationY", parser.getAttributeValue(null, "rotationY"), 0, null, false);

            // Only the parsed value is kept; the Property object itself is discarded.
            this.active = new Property(engineUtil,"active", parser.getAttributeValue(null, "active"), 1, null, false).getValue();

            this.visibility = new Property(engineUtil, "visibility",parser.getAttributeValue(null,"visibility"), 1, null, false);

            this.layered = new Property(engineUtil, "layered",parser.getAttributeValue(null,"layered"), 0, null, false);

            this.clip = new Property(engineUtil, "clip",parser.getAttributeValue(null,"clip"), 0, null, false);

            int type;
            // Child handlers consume their own subtree, including their end tag, so the END_TAG
            // case here sees this node's closing tag rather than a nested one of the same name.
            // Unknown tags are skipped but their inner tags are still dispatched at this level.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT)
            {
                switch (type)
                {
                    case XmlPullParser.START_TAG:
                    {
                        ElementParser<XmlPullParser, Void> elementParser = parsers.get(parser.getName());
                        if (elementParser != null)
                            elementParser.parse(parser);
                    }
                    break;
                    case XmlPullParser.END_TAG:
                    {
                        if (parser.getName().equals(stopName))
                        {
                            bindProperties();
                            return true;
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public ArrayList<SceneChild> getChildren()
    {
        return children;
    }

    /**
     * Layout and scroll offsets feed getAbsoluteX/Y, so children are told both coordinates changed
     * and buttons re-lay themselves out.
     */
    @Override
    public void setLayoutOffset(float layoutX, float layoutY)
    {
        this.layoutX = layoutX;
        this.layoutY = layoutY;

        for (SceneChild child : children)
        {
            child.notifyChildren("x");
            child.notifyChildren("y");
        }

        for (Button button : buttons)
            button.updateLayout();
    }

    @Override
    public void setScrollOffset(float scrollX, float scrollY)
    {
        this.scrollX = scrollX;
        this.scrollY = scrollY;

        for (SceneChild child : children)
        {
            child.notifyChildren("x");
            child.notifyChildren("y");
        }

        for (Button button : buttons)
            button.updateLayout();
    }

    /**
     * Returns false before parseNode has created the clip property.
     */
    public boolean isClipped()
    {
        return clip != null && clip.getValue() == 1;
    }

    public float getHeight()
    {
        return height.getValue();
    }

    public float getWidth()
    {
        return width.getValue();
    }

    /**
     * For example, a parent at absolute x 100 with own x 20, layoutX 5 and scrollX -10 gives 115.
     */
    public float getAbsoluteX()
    {
        float x = 0;
        if (parent != null)
            x = parent.getAbsoluteX();
        return x + this.x.getValue() + this.layoutX + this.scrollX;
    }

    public float getAbsoluteY()
    {
        float y = 0;
        if (parent != null)
            y = parent.getAbsoluteY();
        return y + this.y.getValue() + this.layoutY + this.scrollY;
    }

    public void addChild(SceneChild child)
    {
        children.add(child);
    }

    /**
     * Links both ways; calling it again adds this node to the parent's children a second time.
     */
    public void setParent(SceneNode parent)
    {
        this.parent = parent;
        parent.addChild(this);
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    public ArrayList<Image> getImages()
    {
        return images;
    }

    /**
     * Reuses the visibility-change handling, so animations, sliders and the published variable
     * follow the new active value; the 0 argument is not read there.
     */
    @Override
    public void setActive(float active)
    {
        this.active = active;
        onPropertyChanged("visibility",0);
    }

    /**
     * Only children are notified, as they derive their alpha from this node through
     * getAbsoluteAlpha.
     */
    @Override
    public void setExtraAlpha(float extraAlpha)
    {
        this.extraAlpha = extraAlpha;
        for (SceneChild child : children)
            child.notifyChildren("alpha");
    }

    @Override
    public void setExtraRotation(float extraRotation)
    {
        this.extraRotation = extraRotation;
        for (SceneChild child : children)
            child.notifyChildren("rotation");
    }

    @Override
    public void setExtraRotationX(float extraRotationX) {
        this.extraRotationX = extraRotationX;
        for (SceneChild child : children)
            child.notifyChildren("rotationX");
    }

    @Override
    public void setExtraRotationY(float extraRotationY) {
        this.extraRotationY = extraRotationY;
        for (SceneChild child : children)
            child.notifyChildren("rotationY");
    }

    @Override
    public void setVisibility(float value){
        visibility.setValue(value);
    }

    /**
     * Each handler just delegates to the matching private parse method and returns null.
     */
    protected void registerParsers()
    {
        this.parsers = new HashMap<String, ElementParser<XmlPullParser, Void>>();

        parsers.put("Image", new ElementParser<XmlPullParser, Void>()
        {
            @Override
            public Void parse(XmlPullParser parser)
            {
                parseImage(parser);
                return null;
            }
        });

        parsers.put("Frame", new ElementParser<XmlPullParser, Void>()
        {
            @Override
            public Void parse(XmlPullParser parser)
            {
                parseFrame(parser);
                return null;
            }
        });

        parsers.put("Text", new ElementParser<XmlPullParser, Void>()
        {
            @Override
            public Void parse(XmlPullParser parser)
            {
                parseText(parser);
                return null;
            }
        });

        parsers.put("ImageNumber", new ElementParser<XmlPullParser, Void>()
        {
            @Override
            public Void parse(XmlPullParser parser)
            {
                parseImageNumber(parser);
                return null;
            }
        });

        parsers.put("Slider", new ElementParser<XmlPullParser, Void>()
        {
            @Override
            public Void parse(XmlPullParser parser)
            {
                parseSlider(parser);
                return null;
            }
        });

        parsers.put("Button", new ElementParser<XmlPullParser, Void>()
        {
            @Override
            public Void parse(XmlPullParser parser)
            {
                parseButton(parser);
                return null;
            }
        });

        parsers.put("Group", new ElementParser<XmlPullParser, Void>()
        {
            @Override
            public Void parse(XmlPullParser parser)
            {
                parseGroup(parser);
                return null;
            }
        });

        parsers.put("PositionAnimation", new ElementParser<XmlPullParser, Void>()
        {
            @Override
            public Void parse(XmlPullParser parser)
            {
                parsePositionAnimation(parser);
                return null;
            }
        });

        parsers.put("AlphaAnimation", new ElementParser<XmlPullParser, Void>()
        {
            @Override
            public Void parse(XmlPullParser parser)
            {
                parseAlphaAnimation(parser);
                return null;
            }
        });

        parsers.put("RotationAnimation", new ElementParser<XmlPullParser, Void>()
        {
            @Override
            public Void parse(XmlPullParser parser)
            {
                parseRotationAnimation(parser);
                return null;
            }
        });

    }

    /**
     * Binds this node to the nine properties it reacts to; layered and clip are not bound here.
     */
    public void bindProperties()
    {
        x.bind(this);
        y.bind(this);
        width.bind(this);
        height.bind(this);
        alpha.bind(this);
        rotation.bind(this);
        rotationX.bind(this);
        rotationY.bind(this);
        visibility.bind(this);
    }
}
