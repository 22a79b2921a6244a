/*
 * Animates a single value, alpha, which defaults to 255 when a keyframe omits it, and applies it
 * as extra alpha.
 */
package unnamed;

public class AlphaAnimation extends Animation {
    public AlphaAnimation(ActionTarget target) {
        super(target, new String[]{"alpha"}, 255);
    }

    @Override
    protected void apply(float[] values) {
        target.setExtraAlpha(values[0]);
    }
}
