package unnamed;

/**
 * One attribute of a scene element as a number. An absent attribute takes the default; a value
 * that is not a number names a variable of the EngineUtil, and the property follows it.
 */
public class Property {
    public interface Listener {
        void onPropertyChanged(String key, float val);
    }

    private final String name;
    private final float defaultValue;
    // Positions and sizes are whole pixels.
    private final boolean pixels;
    private float value;
    private Listener listener;

    public Property(EngineUtil engineUtil, String name, String value, float defaultValue, Listener listener, boolean pixels) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.pixels = pixels;
        this.listener = listener;
        this.value = defaultValue;
        if (value != null) {
            try {
                // A number becomes the value at once, rounded when pixels are set, e.g. "12.6"
                // gives 13. Such a property follows no variable.
                this.value = round(Float.parseFloat(value));
            } catch (NumberFormatException e) {
                // Any other text names a variable. The value is that variable's current value, or
                // the default when the variable is unset or not a number.
                this.value = parse(engineUtil.follow(value, this));
            }
        }
    }

    public void bind(Listener listener) {
        this.listener = listener;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        value = round(value);
        // Rounding happens before the compare, so 12.4 set on a pixel value of 12 fires no change.
        if (value == this.value) {
            return;
        }
        this.value = value;
        if (listener != null) {
            listener.onPropertyChanged(name, value);
        }
    }

    void onVariableChanged(String variable) {
        setValue(parse(variable));
    }

    private float parse(String variable) {
        try {
            return variable == null ? defaultValue : round(Float.parseFloat(variable));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private float round(float value) {
        // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
        return pixels ? Math.round(value) : value;
    }
}
