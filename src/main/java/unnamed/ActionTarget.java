/*
 * What animations and actions call on a scene node: play, stop or reset its animations, and pass
 * an action down to its children. It also sets the extra alpha, rotations, offsets, visibility and
 * size that move or fade the node.
 */
package unnamed;

/**
 * What actions and animations change on a node.
 */
public interface ActionTarget {
    void onAction(String action);

    void dispatchToChildren(String action);

    void playAnimations();

    void stopAnimations();

    void resetAnimations();

    void setVisibleState(String state);

    void setVisibility(float visibility);

    void setActive(float active);

    void setLayoutOffset(float layoutX, float layoutY);

    void setScrollOffset(float scrollX, float scrollY);

    void setExtraAlpha(float extraAlpha);

    void setExtraRotation(float extraRotation);

    void setExtraRotationX(float extraRotationX);

    void setExtraRotationY(float extraRotationY);

    void onResize(float width, float height);

    EngineUtil getEngineUtil();
}
