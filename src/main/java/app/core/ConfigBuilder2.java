/*
 * Builds a ConfigData message held by the base builder: the getters read straight from that
 * message, and setName writes a new name into it and returns this builder so calls can be chained.
 */
package app.core;

public final class ConfigBuilder2 extends AbstractMessageBuilder<ConfigData, ConfigBuilder2> implements MessageOrBuilder
{

    public ConfigBuilder2()
    {
        super(ConfigData.getDefaultInstance());
    }

    public ConfigBuilder2(ConfigSource configsource)
    {
        super(ConfigData.getDefaultInstance());
    }

    public final boolean isDefault()
    {
        return ((ConfigData)message).isDefault();
    }

    public final boolean isPrivate()
    {
        return ((ConfigData)message).isPrivate();
    }

    public final int getAbstractLevel()
    {
        return ((ConfigData)message).getAbstractLevel();
    }

    public final String getName()
    {
        return ((ConfigData)message).getName();
    }

    public final ConfigBuilder2 setName(String s)
    {
        // copy the shared message before its first change
        if(shared)
        {
            ensureMutable();
            // Clearing the flag means later setters skip ensureMutable and change the same message
            // in place.
            shared = false;
        }
        // The name is written through a static ConfigData helper on the current message instead of
        // a setter on the message object.
        ConfigData.setName((ConfigData)message, s);
        return this;
    }

    public final boolean isFinal()
    {
        return ((ConfigData)message).isFinal();
    }
}
