/*
 * Message type holding a list of CallbackEntry items and an int state field that starts at 1. A
 * shared default instance, built in the static block and registered with ProtoMessage, is the
 * prototype for new builders. dynamicMethod answers the runtime's numbered requests.
 */
package app.core;

import com.google.android.gms.internal.measurement.zzdo;

public final class Callback extends ProtoMessage<Callback, HandlerBuilder> implements MessageOrBuilder {
    private static final Callback defaultInstance;
    private int bitField;
    /**
     * Starts as the shared empty list; addItem3 replaces it with a growable copy on the first add.
     */
    private ProtoList<CallbackEntry> items = ProtoMessage.emptyProtobufList();
    private int state_ = 1;

    static {
        Callback callback = new Callback();
        defaultInstance = callback;
        ProtoMessage.registerDefaultInstance(Callback.class, callback);
    }

    public static HandlerBuilder newBuilder3() {
        return (HandlerBuilder) defaultInstance.newBuilderInstance();
    }

    public static Callback getDefaultInstance() {
        return defaultInstance;
    }

    public static void addItem3(Callback callback, CallbackEntry item) {
        // getClass() throws NullPointerException for a null entry before the list is touched.
        item.getClass();
        ProtoList<CallbackEntry> protoList = callback.items;
        // Copy-on-write: growList runs only when the current list cannot be changed, e.g. the
        // initial empty list.
        if (!protoList.isMutable()) {
            callback.items = ProtoMessage.growList(protoList);
        }
        callback.items.add(item);
    }

    @Override // app.core.ProtoMessage
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // Request codes: 1 returns byte 1, 3 builds the message info, 4 a new empty message, 5 a
        // new builder, 6 the default instance; any other code returns null.
        if (i == 1) {
            return (byte) 1;
        }
        if (i != 3) {
            if (i == 4) {
                return new Callback();
            }
            if (i == 5) {
                return new HandlerBuilder(null);
            }
            if (i != 6) {
                return null;
            }
            return defaultInstance;
        }
        Object[] objArr = {"", "", zzdo.zzb(), "", CallbackEntry.class};
        return ProtoMessage.newMessageInfo(defaultInstance, "", objArr);
    }
}
