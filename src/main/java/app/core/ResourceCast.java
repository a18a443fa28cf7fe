package app.core;

public final class ResourceCast extends LambdaBase<ClosableResource> implements Mapper2<NodeContainer.NodeItem, ClosableResource> {
    public static final ResourceCast INSTANCE = new ResourceCast();

    public ResourceCast() {
        super(1);
    }

    @Override
    public final ClosableResource cast(NodeContainer.NodeItem data) {
        return data instanceof ClosableResource ? (ClosableResource) data : null;
    }
}
