package unnamed;

/**
 * A node that sits in a group's children.
 */
public interface SceneChild {
    /**
     * A property of an ancestor changed; the composed values of this node follow it.
     */
    void notifyChildren(String property);

    String getName();
}
