/*
 * Builds a ConfigData from its default instance, and the options constructor ignores its argument.
 * While the initialized flag is set, setValue runs initialize and clears the flag. It then writes
 * the value and returns this for chaining.
 */
package app.core;

public final class ConfigBuilder extends AbstractMessageBuilder<ConfigData, ConfigBuilder> implements MessageOrBuilder {

    public ConfigBuilder() {
        super(ConfigData.defaultInstance());
    }

    public ConfigBuilder(ConfigOptions options) {
        super(ConfigData.defaultInstance());
    }

    public final ConfigBuilder setValue(String value) {
        if (initialized) {
            initialize();
            initialized = false;
        }

        ConfigData.setValue(message, value);
        return this;
    }

}
