/*
 * Abstract contract that ties a message type T to a builder type B. Subclasses merge and size
 * messages, write them to a FieldVisitor, and move them into or out of plain objects.
 */
package app.core;

public abstract class MessageSchema<T, B> {
  public abstract T mergeFields(T first, T second);

  public abstract int getSerializedSize(T message);

  public abstract void putObject(Object target, T value);

  public abstract int getFieldCount(T message);

  public abstract B newBuilder();

  public abstract void putLong(B builder, int index, long value);

  public abstract T fromObject(Object source);

  public abstract void writeTo(T message, FieldVisitor visitor);

  public abstract void makeImmutable(Object target);
}
