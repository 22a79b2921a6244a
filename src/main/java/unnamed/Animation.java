/*
 * parse reads keyframes from child start tags until the end tag of the element it started on. play
 * runs a linear clock from 0 to the last keyframe's time. On each tick it interpolates between the
 * two keyframes around the current time and passes the values to the subclass's apply. reset stops
 * playback and applies the first keyframe's values. Without a prior parse, play and reset do
 * nothing.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * Keyframes read from the children of an animation element, each a time in milliseconds and
 * the animated values; play runs them over time and hands the values at each moment to apply.
 */
public abstract class Animation {
    protected final ActionTarget target;
    private final String[] valueNames;
    private final float defaultValue;
    // Each keyframe is its time followed by its values.
    private final ArrayList<float[]> keyframes = new ArrayList<>();
    private ValueAnimator animator;

    protected Animation(ActionTarget target, String[] valueNames, float defaultValue) {
        this.target = target;
        this.valueNames = valueNames;
        this.defaultValue = defaultValue;
    }

    protected abstract void apply(float[] values);

    public boolean parse(XmlPullParser parser) {
        String stopName = parser.getName();
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    // Slot 0 is the time. A missing attribute falls back to 0 for time and to
                    // defaultValue for the values. A non-numeric attribute throws and makes parse
                    // return false.
                    float[] keyframe = new float[valueNames.length + 1];
                    keyframe[0] = number(parser.getAttributeValue(null, "time"), 0);
                    for (int i = 0; i < valueNames.length; i++) {
                        keyframe[i + 1] = number(parser.getAttributeValue(null, valueNames[i]), defaultValue);
                    }
                    keyframes.add(keyframe);
                } else if (type == XmlPullParser.END_TAG && parser.getName().equals(stopName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void play() {
        // Calling play again cancels the running animator before replacing it.
        stop();
        if (keyframes.isEmpty()) {
            return;
        }
        // Duration is the last keyframe's time, so valuesAt's forward scan relies on keyframes
        // listed in rising time order.
        float duration = keyframes.get(keyframes.size() - 1)[0];
        animator = ValueAnimator.ofFloat(0, duration);
        animator.setDuration((long) duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> apply(valuesAt((float) animation.getAnimatedValue())));
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public void reset() {
        stop();
        if (!keyframes.isEmpty()) {
            apply(valuesAt(0));
        }
    }

    private float[] valuesAt(float time) {
        float[] from = keyframes.get(0);
        float[] to = from;
        // Example: keyframes at time 0 with alpha 0 and at time 100 with alpha 255. At time 40,
        // from is the first and to is the second, the fraction is 0.4, and the value is 102.
        for (float[] keyframe : keyframes) {
            to = keyframe;
            // Before the first keyframe, from and to both stay the first one; past the last, both
            // end as the last, so values hold at either end.
            if (keyframe[0] >= time) {
                break;
            }
            from = keyframe;
        }
        float span = to[0] - from[0];
        // A zero span, as when from and to are the same keyframe, takes to's values.
        float fraction = span > 0 ? Math.min(1, Math.max(0, (time - from[0]) / span)) : 1;
        float[] values = new float[valueNames.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = from[i + 1] + (to[i + 1] - from[i + 1]) * fraction;
        }
        return values;
    }

    private static float number(String value, float defaultValue) {
        return value == null ? defaultValue : Float.parseFloat(value);
    }
}
