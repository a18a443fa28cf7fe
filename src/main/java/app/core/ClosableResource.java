package app.core;

import java.io.Closeable;

public abstract class ClosableResource extends BaseNode implements Closeable {
    static {
        new DefaultResourceFactory(null);
    }
    public static final class DefaultResourceFactory extends DefaultFactory<BaseNode, ClosableResource> {
        public DefaultResourceFactory() {
            super(BaseNode.DEFAULT, ResourceCast.INSTANCE);
        }
        public DefaultResourceFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
