package app.core;

public final class PooledResource extends ReleasableResource {

  public final Pools.Pool<ReleasableResource> releaser;
  public PooledResource(Pools.Pool<ReleasableResource> releaser) {
    this.releaser = releaser;
  }

  @Override
  public final void release() {
    releaser.release(this);
  }
}
