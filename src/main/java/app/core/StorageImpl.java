/*
 * Final concrete AbstractStorage that only passes its ResponseHandler to the parent constructor.
 */
package app.core;

public final class StorageImpl extends AbstractStorage {

  public StorageImpl(ResponseHandler responseHandler) {
    super(responseHandler);
  }
}
