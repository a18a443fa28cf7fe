/*
 * Builder for KeyMetadata messages that starts from the default instance and ignores the Parser
 * argument.
 */
package app.core;

public final class FeatureSpec extends AbstractMessageBuilder<KeyMetadata, FeatureSpec> implements MessageOrBuilder {
    public FeatureSpec(Parser unused) {
        super(KeyMetadata.getDefaultInstance());
    }
}
