/*
 * Plays keyframed x and y values and moves the target by them as a layout offset.
 */
package unnamed;

public class PositionAnimation extends Animation {
    public PositionAnimation(ActionTarget target) {
        super(target, new String[]{"x", "y"}, 0);
    }

    @Override
    protected void apply(float[] values) {
        target.setLayoutOffset(values[0], values[1]);
    }
}
