package unnamed;

import com.zk.adengine.lk_view.SceneNode;

/**
 * A slider of a scene; its group shows and hides it with its own visibility.
 */
public class Slider extends SceneNode {
    /**
     * Not kept among its group's children, yet the group's visibility still reaches it.
     */
    public Slider(EngineUtil engineUtil) {
        super(engineUtil);
    }
}
