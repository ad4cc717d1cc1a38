package app.belnoren;

/**
 * A named set of settings with its default value.
 */
public abstract class BaseSettings {
    protected final String name;
    protected final String defaultValue;

    protected BaseSettings(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
