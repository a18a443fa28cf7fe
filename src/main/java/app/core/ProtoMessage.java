/*
 * Base for generated protocol-buffer-style messages. Subclasses supply per-type behaviour through
 * dynamicMethod, keyed by an operation number, while equality, hashing, sizing and writing go
 * through the schema that Protobuf.getInstance() gives for the runtime class. Default instances
 * live in a static concurrent map keyed by class. registerDefaultInstance fills it, and on a miss
 * getDefaultInstance forces the class to initialize so registration can run. Serialized size and
 * hash code are memoized per instance, so a message must not change after either is first read.
 */
package app.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ProtoMessage<MessageType extends ProtoMessage<MessageType, BuilderType>, BuilderType extends AbstractMessageBuilder<MessageType, BuilderType>> extends AbstractMessage<MessageType, BuilderType> {
    private static final Map<Object, ProtoMessage<?, ?>> defaultInstances = new ConcurrentHashMap();
    public UnknownFieldSet unknownFields = UnknownFieldSet.getEmpty();
    /**
     * -1 means not yet computed; getSerializedSize fills it on the first call, and
     * setMemoizedSerializedSize can overwrite it.
     */
    public int memoizedSize = -1;

    public abstract Object dynamicMethod(int i, Object obj, Object obj2);

    /**
     * Unwraps reflection failures: an unchecked cause is rethrown unchanged so callers see the
     * accessor's own exception, and a checked cause or an access failure is wrapped in
     * RuntimeException.
     */
    public static Object invokeOrThrow(Method method, Object obj, Object... objArr) {
        try {
            return method.invoke(obj, objArr);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Couldn't use Java reflection to implement protocol message reflection.", e);
        } catch (InvocationTargetException e2) {
            Throwable cause = e2.getCause();
            if (cause instanceof RuntimeException) {
                throw ((RuntimeException) cause);
            } else if (cause instanceof Error) {
                throw ((Error) cause);
            } else {
                throw new RuntimeException("Unexpected exception thrown by generated accessor method.", cause);
            }
        }
    }

    public static IntegerBuilder emptyIntList() {
        return IntArrayList.emptyList();
    }

    public static LongList emptyLongList() {
        return LongArrayList.emptyList();
    }

    public static <E> ProtoList<E> emptyProtobufList() {
        return GrowableList.emptyList();
    }

    /**
     * Doubles the current size, with 10 as the floor for an empty list: size 0 gives capacity 10
     * and size 7 gives 14; growList applies the same rule.
     */
    public static LongList growLongList(LongList longList) {
        int size = longList.size();
        return longList.mutableCopyWithCapacity(size == 0 ? 10 : size * 2);
    }

    public static <E> ProtoList<E> growList(ProtoList<E> protoList) {
        int size = protoList.size();
        return protoList.mutableCopyWithCapacity(size == 0 ? 10 : size * 2);
    }

    public static Object newMessageInfo(ValueStore valueStore, String str, Object[] objArr) {
        return new RawMessageInfo(valueStore, str, objArr);
    }

    /**
     * A later registration for the same class replaces the earlier one.
     */
    public static <T extends ProtoMessage> void registerDefaultInstance(Class<T> cls, T t) {
        defaultInstances.put(cls, t);
    }

    public static <T extends ProtoMessage> T getDefaultInstance(Class<T> cls) {
        ProtoMessage protoMessage = (ProtoMessage) defaultInstances.get(cls);
        if (protoMessage == null) {
            try {
                // Initializing the class with its own loader lets its static code register a
                // default; the class is already loaded through its Class object, so a
                // ClassNotFoundException is treated as impossible.
                Class.forName(cls.getName(), true, cls.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Class initialization cannot fail.", e);
            }
            protoMessage = (ProtoMessage) defaultInstances.get(cls);
        }
        if (protoMessage == null) {
            // Last resort: asks the object from else_.goto__2 for operation 6 and caches any
            // non-null result; null ends in IllegalStateException.
            protoMessage = (ProtoMessage) com.google.android.gms.internal.measurement.else_.goto__2(cls).dynamicMethod(6, null, null);
            if (protoMessage != null) {
                defaultInstances.put(cls, protoMessage);
            } else {
                throw new IllegalStateException();
            }
        }
        return (T) protoMessage;
    }

    @Override
    public final int getMemoizedSerializedSize() {
        return memoizedSize;
    }

    @Override
    public final void setMemoizedSerializedSize(int i) {
        this.memoizedSize = i;
    }

    @Override
    public final String toString() {
        return MessageFormatter.format(this, super.toString());
    }

    @Override
    public final ValueStore getDefaultInstanceForType() {
        // Uses the same operation 6 that getDefaultInstance falls back on.
        return (ProtoMessage) dynamicMethod(6, null, null);
    }

    @Override
    public final MessageBuilder newBuilderForType() {
        // Operation 5 is cast to a builder, and setMessage seeds it with this message; toBuilder
        // does the same with a typed result.
        AbstractMessageBuilder builder = (AbstractMessageBuilder) dynamicMethod(5, null, null);
        builder.setMessage(this);
        return builder;
    }

    public final BuilderType toBuilder() {
        AbstractMessageBuilder builder = (AbstractMessageBuilder) dynamicMethod(5, null, null);
        builder.setMessage(this);
        return (BuilderType) builder;
    }

    @Override
    public final boolean equals(Object obj) {
        // Checks identity first, then requires the exact same runtime class, so a subclass
        // instance never equals its parent type; field comparison is left to the schema.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        return Protobuf.getInstance().schemaFor(getClass()).equalsMessage(this, (ProtoMessage) obj);
    }

    public final <MessageType extends ProtoMessage<MessageType, BuilderType>, BuilderType extends AbstractMessageBuilder<MessageType, BuilderType>> BuilderType newBuilderInstance() {
        return (BuilderType) dynamicMethod(5, null, null);
    }

    @Override
    public final int hashCode() {
        // 0 doubles as "not computed", so a message whose real hash is 0 is recomputed on every
        // call, though the result is still correct.
        int i = this.memoizedHashCode;
        if (i != 0) {
            return i;
        }
        int hashCodeOf = Protobuf.getInstance().schemaFor(getClass()).hashCodeOf(this);
        this.memoizedHashCode = hashCodeOf;
        return hashCodeOf;
    }

    @Override
    public final void writeTo(WireSizes wireSizes) {
        Protobuf.getInstance().schemaFor(getClass()).writeTo(this, FieldVisitor.forStream(wireSizes));
    }

    @Override
    public final int getSerializedSize() {
        // Unlike hashCode's 0 marker, the -1 marker lets a real size of 0 be cached normally.
        int i = this.memoizedSize;
        if (i != -1) {
            return i;
        }
        int sizeOf = Protobuf.getInstance().schemaFor(getClass()).sizeOf(this);
        this.memoizedSize = sizeOf;
        return sizeOf;
    }

    @Override
    public final MessageBuilder newBuilder() {
        // Unlike newBuilderForType and toBuilder, the builder comes back without setMessage(this).
        return (AbstractMessageBuilder) dynamicMethod(5, null, null);
    }
}
