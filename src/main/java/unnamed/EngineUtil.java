package unnamed;

import com.zk.adengine.lk_view.SceneNode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The state that the nodes of one scene share: named nodes, the interactive ones, the
 * animations and the variables that properties follow.
 */
public class EngineUtil {
    public final HashMap<String, SceneNode> nodeMap = new HashMap<>();
    public final ArrayList<SceneNode> nodeList = new ArrayList<>();
    public final ArrayList<Animation> animations = new ArrayList<>();
    private final HashMap<String, String> variables = new HashMap<>();
    private final HashMap<String, ArrayList<Property>> followers = new HashMap<>();

    public void registerAnimation(Animation animation) {
        animations.add(animation);
    }

    /**
     * The value is stored before any follower hears of it. Followers are told in the order they
     * began to follow. A name that no property follows is only stored.
     */
    public void setVariable(String name, String value) {
        variables.put(name, value);
        ArrayList<Property> properties = followers.get(name);
        if (properties != null) {
            for (Property property : properties) {
                property.onVariableChanged(value);
            }
        }
    }

    /**
     * Makes the property follow the variable; returns the variable's value now, or null.
     */
    String follow(String name, Property property) {
        // Each call adds the property again, so following twice notifies it twice. The value
        // returned is null until setVariable first sets the name.
        followers.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
        return variables.get(name);
    }
}
