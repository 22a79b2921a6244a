/*
 * Robolectric tests of scene parsing and layout: an XML scene is pulled into SceneNodes that share
 * one EngineUtil. The tests check which elements become children, named nodes, images and
 * interactive nodes, and how properties take defaults and follow variables. They also check how
 * position, alpha and rotation compose down the parents, how the three animations play, stop and
 * reset on actions, and how particles shrink, fade and expire. Choreographer frames are paused, so
 * time moves only through the frames helper.
 */
package com.zk.adengine.lk_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.util.Xml;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.Button;
import unnamed.EngineUtil;
import unnamed.Property;
import unnamed.Slider;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * Root at 10,20 with alpha 128 and layered; the child adds 5,6 and rotation 30 and its
     * visibility follows showChild; the label adds 1,2. The animations shift the child by up to
     * 10,20, rotate it by up to 90 and take alpha from 0 to 255.
     */
    private static final String SCENE = "<Group name='root' x='10' y='20' alpha='128' layered='1'>"
            + "<Group name='child' x='5' y='6' rotation='30' visibility='showChild'>"
            + "<Text name='label' x='1' y='2'/>"
            + "<AlphaAnimation><Alpha time='0' alpha='0'/><Alpha time='100' alpha='255'/></AlphaAnimation>"
            + "<PositionAnimation><Position time='0'/><Position time='100' x='10' y='20'/></PositionAnimation>"
            + "<RotationAnimation><Rotation time='0' angle='0'/><Rotation time='100' angle='90'/></RotationAnimation>"
            + "</Group>"
            + "<Image name='background'/>"
            + "<Image name='mask' xfermode='dst_in' visibility='child.visibility'/>"
            + "<ImageNumber name='score'/><Frame name='frames'/>"
            + "<Unknown><Text name='nested'/></Unknown>"
            + "<Button name='unlock' w='50' h='20'/><Slider name='slider'/>"
            + "</Group>";

    private final EngineUtil engine = new EngineUtil();

    @Before
    public void setUp() {
        // Animation frames come as the test's clock moves.
        ShadowChoreographer.setPaused(true);
    }

    private SceneNode parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag moves to the root's start tag, where parseNode begins.
        parser.nextTag();
        SceneNode root = new SceneNode(engine);
        // parseNode returns true when the element closed properly.
        assertTrue(root.parseNode(parser, "Group"));
        return root;
    }

    private static void frames(long millis) {
        // Ten millisecond steps let each paused frame run; 200 ms is twenty steps.
        for (long i = 0; i < millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private SceneNode node(String name) {
        return engine.nodeMap.get(name);
    }

    @Test
    public void elementsBecomeNodesOfTheirGroups() throws Exception {
        SceneNode root = parse(SCENE);
        List<Object> children = new ArrayList<>(root.getChildren());
        // The root's children in order are child, mask, score, frames, nested and unlock:
        // background goes to the images, slider is not among them, and the Unknown wrapper is
        // dropped while its Text is kept.
        assertEquals(List.of(node("child"), node("mask"), node("score"), node("frames"), node("nested"), node("unlock")), children);
        assertTrue(node("label") instanceof Text);
        assertTrue(node("score") instanceof ImageNumber);
        assertTrue(node("frames") instanceof Frame);
        assertTrue(node("child").getChildren().contains(node("label")));
        // In a layered group an image with no xfermode is one of the group's images.
        assertEquals(1, root.getImages().size());
        assertFalse(engine.nodeMap.containsKey("background"));
        // Button and Slider are the interactive nodes, in document order.
        assertEquals(List.of(node("unlock"), node("slider")), engine.nodeList);
        assertTrue(node("unlock") instanceof Button);
        // One Animation for each animation element.
        assertEquals(3, engine.animations.size());
    }

    @Test
    public void anElementWithNoClosingTagIsNotAttached() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<Group name='root'><Group name='open'><Text name='t'/>"));
        parser.nextTag();
        SceneNode root = new SceneNode(engine);
        assertFalse(root.parseNode(parser, "Group"));
        // Without its closing tag, open is neither named nor attached.
        assertFalse(engine.nodeMap.containsKey("open"));
        assertTrue(root.getChildren().isEmpty());
    }

    @Test
    public void propertiesTakeDefaultsFollowVariablesAndNotifyTheirNode() throws Exception {
        SceneNode root = parse(SCENE);
        SceneNode child = node("child");
        // No alpha or width given and showChild unset, so the defaults 255, 0 and 1 apply.
        assertEquals(255, child.alpha.getValue(), 0);
        assertEquals(0, child.width.getValue(), 0);
        assertEquals(1, child.getVisibility(), 0);

        // The child's visibility follows showChild; its change is published as child.visibility,
        // which the mask follows.
        engine.setVariable("showChild", "0");
        assertEquals(0, child.getVisibility(), 0);
        // The label under the hidden child reads as hidden too.
        assertEquals(0, node("label").getVisibility(), 0);
        assertEquals(0, node("mask").getVisibility(), 0);

        // A group shown again plays its animations; hidden, it hides its sliders.
        engine.setVariable("showChild", "1");
        frames(200);
        // After 200 ms the position animation has ended at 10: root 10 + child 5 + 10 gives 25,
        // less 15 is 10.
        assertEquals(10, child.getAbsoluteX() - 15, 0.01);
        root.setVisibility(0);
        // Hiding the root sets the slider's own visibility property to 0.
        assertEquals(0, node("slider").visibility.getValue(), 0);
    }

    @Test
    public void absoluteValuesComposeDownTheParents() throws Exception {
        parse(SCENE);
        SceneNode child = node("child");
        SceneNode label = node("label");
        // 16 = root 10 + child 5 + label 1; the same sum for y gives 28.
        assertEquals(10 + 5 + 1, label.getAbsoluteX(), 0);
        assertEquals(20 + 6 + 2, label.getAbsoluteY(), 0);
        // Root alpha 128 under full child and label alpha stays 128.
        assertEquals(128, label.getAbsoluteAlpha(), 0);
        assertEquals(30, label.getAbsoluteRotation(), 0);

        child.setScrollOffset(3, 4);
        child.setExtraAlpha(0);
        child.setExtraRotation(15);
        // The scroll offset adds 3 and 4: 16 + 3 = 19 and 28 + 4 = 32; extra alpha 0 blanks the
        // label, and extra rotation 15 on top of 30 gives 45.
        assertEquals(19, label.getAbsoluteX(), 0);
        assertEquals(32, label.getAbsoluteY(), 0);
        assertEquals(0, label.getAbsoluteAlpha(), 0);
        assertEquals(45, label.getAbsoluteRotation(), 0);

        child.setActive(0);
        // An inactive child hides its descendants.
        assertEquals(0, label.getVisibility(), 0);
        Button button = (Button) node("unlock");
        // The button bounds are its absolute position 10,20 plus w 50 and h 20.
        assertEquals(new android.graphics.RectF(10, 20, 60, 40), button.bounds);
    }

    @Test
    public void animationsPlayStopAndResetThroughActions() throws Exception {
        parse(SCENE);
        SceneNode child = node("child");
        SceneNode label = node("label");
        child.onAction("play");
        frames(50);
        float midway = label.getAbsoluteX();
        // 50 ms into a 100 ms run, x lies strictly between the start 16 and the end 26.
        assertTrue(midway > 16 && midway < 26);

        child.onAction("stop");
        frames(200);
        // Stopped, the position stays put while time moves.
        assertEquals(midway, label.getAbsoluteX(), 0);

        child.onAction("play");
        frames(200);
        // At the end: x 16 + 10, y 28 + 20, rotation 30 + 90, and alpha 255 under the root's 128
        // gives 128.
        assertEquals(26, label.getAbsoluteX(), 0.01);
        assertEquals(48, label.getAbsoluteY(), 0.01);
        assertEquals(30 + 90, label.getAbsoluteRotation(), 0.01);
        assertEquals(128, label.getAbsoluteAlpha(), 0);

        child.resetAnimations();
        // Reset returns to the first keyframes: offset 0 gives x 16, and alpha 0.
        assertEquals(16, label.getAbsoluteX(), 0.01);
        assertEquals(0, label.getAbsoluteAlpha(), 0);
    }

    @Test
    public void particlesMoveFadeAndExpire() {
        ParticleConfig config = new ParticleConfig(400, property("2"), property("1"), property("1"));
        Particle particle = new Particle();
        particle.bounds = new Rect();
        particle.startX = 100;
        particle.startY = 100;
        particle.radius = 10;
        particle.alpha = 1000;
        List<Particle> particles = new ArrayList<>(List.of(particle));
        ParticleSystem system = new ParticleSystem();

        system.updateParticles(particles, config);
        assertSame(particle, particles.get(0));
        // One update shrinks the radius from 10 to 9 and alpha from 1000 to 999, and the bounds
        // become 9 wide.
        assertEquals(9, particle.radius, 0);
        assertEquals(999, particle.alpha, 0);
        assertEquals(9, particle.bounds.width());
        int steps = 1;
        // Updating until the list empties counts the steps; a particle that expires is removed
        // from the list.
        while (!particles.isEmpty()) {
            system.updateParticles(particles, config);
            steps++;
        }
        // The radius runs out after ten steps, unless the particle's life ran out first.
        assertTrue(steps <= 10);
    }

    private Property property(String value) {
        // A non-pixel property with default 0 and no listener; a numeric value is parsed and never
        // follows a variable.
        return new Property(engine, "rate", value, 0, null, false);
    }
}
