/*
 * Plays a keyframed angle and gives each value to the target as extra rotation.
 */
package unnamed;

public class RotationAnimation extends Animation {
    public RotationAnimation(ActionTarget target) {
        super(target, new String[]{"angle"}, 0);
    }

    @Override
    protected void apply(float[] values) {
        target.setExtraRotation(values[0]);
    }
}
