/*
 * Message class with one shared default instance, created and registered with ProtoMessage when
 * the class loads; each new instance starts with an empty items_ list.
 */
package app.core;

public final class KeyMessage extends ProtoMessage<KeyMessage, WrappedList>
        implements MessageOrBuilder {
    private static final KeyMessage DEFAULT_INSTANCE;
    private int bitField0_;
    private ProtoList<KeyItem> items_;
    private KeyMetadata metadata_;

    static {
        KeyMessage keyMessage = new KeyMessage();
        DEFAULT_INSTANCE = keyMessage;
        ProtoMessage.registerDefaultInstance(KeyMessage.class, keyMessage);
    }

    public KeyMessage() {
        this.items_ = ProtoMessage.emptyProtobufList();
    }

    public static KeyMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int method, Object arg0, Object arg1) {
        // The key is method minus one, so method 1 gives the initialization state, 3 the message
        // info, 4 a new instance, 5 a builder and 6 the default instance, while 2 and any other
        // value give null.
        switch (method - 1) {
            case 0: // memoized initialization state
                return (byte) 1;
            case 2: // message info
                return ProtoMessage.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", KeyItem.class, ""});
            case 3: // new instance
                return new KeyMessage();
            case 4: // new builder
                return new WrappedList(null);
            case 5: // default instance
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
