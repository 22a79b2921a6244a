package unnamed;

import android.graphics.RectF;

import com.zk.adengine.lk_view.SceneNode;

/**
 * A touch area of a scene; its bounds follow its absolute position.
 */
public class Button extends SceneNode {
    public final RectF bounds = new RectF();

    public Button(EngineUtil engineUtil) {
        super(engineUtil);
    }

    @Override
    public void setParent(SceneNode parent) {
        super.setParent(parent);
        // The button also registers itself with its parent; the parent must not be null.
        parent.addButton(this);
    }

    @Override
    public boolean parseNode(org.xmlpull.v1.XmlPullParser parser, String stopName) {
        boolean parsed = super.parseNode(parser, stopName);
        if (parsed) {
            // Bounds are set only after a successful parse, from the position just read.
            updateLayout();
        }
        return parsed;
    }

    public void updateLayout() {
        // A button is linked to its group before it parses, so its group may move it before it
        // has a position.
        if (x == null) {
            return;
        }
        // Bounds are computed only here; they do not follow later moves until updateLayout runs
        // again.
        float left = getAbsoluteX();
        float top = getAbsoluteY();
        bounds.set(left, top, left + getWidth(), top + getHeight());
    }
}
