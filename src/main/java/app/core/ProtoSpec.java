/*
 * Builder for KeyItem messages that starts from the default instance; the Parser argument is not
 * used.
 */
package app.core;

public final class ProtoSpec extends AbstractMessageBuilder<KeyItem, ProtoSpec> implements MessageOrBuilder {
    public ProtoSpec(Parser unused) {
        super(KeyItem.getDefaultInstance());
    }
}
