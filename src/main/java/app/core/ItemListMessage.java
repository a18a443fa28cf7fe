/*
 * Protobuf-lite message with a single repeated field of ItemList entries, built and parsed through
 * ProtoMessage using a shared default instance.
 */
package app.core;

import java.util.List;

public final class ItemListMessage extends ProtoMessage<ItemListMessage, ItemListBuilder> implements ProtoMessageOrBuilder {
    private ProtoList<ItemList> items_ = emptyProtobufList();
    private static final ItemListMessage DEFAULT_INSTANCE;

    public List<ItemList> getItemsList() {
        return this.items_;
    }

    public ItemList getFirstItem(int i) {
        return this.items_.get(0);
    }

    public static ItemListBuilder newBuilder5() {
        return DEFAULT_INSTANCE.newBuilderInstance();
    }

    /**
     * The getClass call throws NullPointerException on a null label before the list is touched. A
     * non-modifiable list, such as the shared empty list from emptyProtobufList, is swapped for
     * the result of growList first, so the add never changes a list shared with other messages.
     */
    public static void addItem(ItemListMessage audioMetadata, ItemList audioLabel) {
        audioLabel.getClass();
        if (!audioMetadata.items_.isModifiable()) {
            audioMetadata.items_ = ProtoMessage.growList(audioMetadata.items_);
        }
        audioMetadata.items_.add(audioLabel);
    }

    public static ItemListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // The operation code is shifted down by one. Worked mapping: 1 gives the byte 1, 3 the
        // schema from newMessageInfo, 4 a new message, 5 a new builder, 6 the default instance,
        // and any other code, 2 included, gives null.
        int i2 = i - 1;
        if (i2 == 0) {
            return (byte) 1;
        }
        if (i2 == 2) {
            return newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", ItemList.class});
        }
        if (i2 == 3) {
            return new ItemListMessage();
        }
        if (i2 == 4) {
            return new ItemListBuilder(null);
        }
        if (i2 != 5) {
            return null;
        }
        return DEFAULT_INSTANCE;
    }

    static {
        // Registering the default instance lets ProtoMessage find it by class when it parses or
        // builds this type.
        ItemListMessage audioCollection = new ItemListMessage();
        DEFAULT_INSTANCE = audioCollection;
        ProtoMessage.registerDefaultInstance(ItemListMessage.class, audioCollection);
    }
}
