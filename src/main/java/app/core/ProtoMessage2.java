/*
 * Protobuf-style message with timing, package, account and metric fields. Presence is tracked in
 * one bit mask: the static setters set a field's bit, the clear methods unset it and restore the
 * default value, and the has methods test it. A single default instance is registered when the
 * class loads and serves as the prototype for builders and for the operations dispatched through
 * dynamicMethod.
 */
package app.core;

public final class ProtoMessage2 extends
    ProtoMessage<ProtoMessage2, ItemBuilder> implements
    MessageOrBuilder {

  private static final ProtoMessage2 DEFAULT_INSTANCE;

  /**
   * Presence bits: 1 timestampNanos, 2 packageName, 4 accountId, 8 durationNanos, 32 metricValue.
   * For example, after setTimestampNanos and setAccountId the mask is 5.
   */
  private int bitField;
  private long durationNanos;
  private long timestampNanos;
  private String packageName;
  private String accountId;
  private float floatValue;
  private double metricValue;

  static {
    // Runs once, at class load, so DEFAULT_INSTANCE is set before newBuilder or getDefaultInstance
    // can use it.
    ProtoMessage2 instance = new ProtoMessage2();
    DEFAULT_INSTANCE = instance;
    ProtoMessage.registerDefaultInstance(
        ProtoMessage2.class, instance);
  }

  public ProtoMessage2() {
    // The strings start empty rather than null, so an unset string field reads as empty.
    packageName = "";
    accountId = "";
  }


  public static ProtoMessage2 getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static ItemBuilder newBuilder() {
    return (ItemBuilder) DEFAULT_INSTANCE.newBuilderForType();
  }

  public static void clearAccountId(ProtoMessage2 instance) {
    instance.bitField &= ~4;
    // Restores the default instance's value, which its constructor set to an empty string.
    instance.accountId = DEFAULT_INSTANCE.accountId;
  }

  public static void clearDurationNanos(ProtoMessage2 instance) {
    instance.bitField &= ~8;
    instance.durationNanos = 0L;
  }

  public static void clearMetricValue(ProtoMessage2 instance) {
    instance.bitField &= ~32;
    instance.metricValue = 0.0D;
  }

  public static void setAccountId(ProtoMessage2 instance, String value) {
    // Dereferences value, so a null argument throws NullPointerException before the bit or the
    // field changes.
    value.getClass();

    instance.bitField |= 4;
    instance.accountId = value;
  }

  public static void setDurationNanos(ProtoMessage2 instance, long value) {
    instance.bitField |= 8;
    instance.durationNanos = value;
  }

  public static void setMetricValue(ProtoMessage2 instance, double value) {
    instance.bitField |= 32;
    instance.metricValue = value;
  }

  public static void setPackageName(ProtoMessage2 instance, String value) {
    value.getClass();

    instance.bitField |= 2;
    instance.packageName = value;
  }

  public static void setTimestampNanos(ProtoMessage2 instance, long value) {
    instance.bitField |= 1;
    instance.timestampNanos = value;
  }

  public final long getDurationNanos() {
    return durationNanos;
  }

  public final long getTimestampNanos() {
    return timestampNanos;
  }

  public final String getAccountId() {
    return accountId;
  }

  public final String getPackageName() {
    return packageName;
  }

  public final double getMetricValue() {
    return metricValue;
  }

  public final boolean hasAccountId() {
    return (bitField & 4) != 0;
  }

  public final boolean hasDurationNanos() {
    return (bitField & 8) != 0;
  }

  public final boolean hasMetricValue() {
    return (bitField & 32) != 0;
  }

  public final boolean hasTimestampNanos() {
    return (bitField & 1) != 0;
  }

  /**
   * Mapping by code: 1 gives byte 1, 3 the message-info table, 4 a new empty message, 5 a new
   * builder, and 6 the shared default; code 2 and any other code give null. For example, method 4
   * reaches case 3 and returns a new ProtoMessage2.
   */
  @Override
  public final Object dynamicMethod(int method, Object arg0, Object arg1) {
    // Operation codes are offset by one; codes not handled here yield null.
    switch (method - 1) {
      case 0:
        return (byte) 1;

      case 2:
        Object objects[] = {"", "", "", "", "", "", ""};
        return newMessageInfo(
            DEFAULT_INSTANCE,
            "",
            objects);

      case 3:
        return new ProtoMessage2();

      case 4:
        return new ItemBuilder(null);

      case 5:
        return DEFAULT_INSTANCE;

      default:
        return null;
    }
  }


}
