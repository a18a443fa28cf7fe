/*
 * Protobuf-lite message holding label, timestamp, complete, sequence and source scalars plus four
 * repeated fields: items, segments, tags and notes. Presence of label and timestamp is tracked in
 * bits of bitField0_. The static helpers change a message's lists directly and replace shared
 * lists before writing. Building and parsing go through ProtoMessage and the registered default
 * instance.
 */
package app.core;

import java.util.List;

public final class TrackListMessage extends ProtoMessage<TrackListMessage, TrackListBuilder> implements ProtoMessageOrBuilder {
    /**
     * Bit 1 records that label is set and bit 2 that timestamp is set; the other fields have no
     * presence bit here.
     */
    private int bitField0_;
    private long timestamp_;
    private boolean complete_;
    private int sequence_;
    private String label_ = "";
    private ProtoList<TrackEntry> items_ = emptyProtobufList();
    private ProtoList<ConfigData> segments_ = emptyProtobufList();
    private ProtoList<TagInfo> tags_ = emptyProtobufList();
    private String source_ = "";
    private ProtoList<ListItem> notes_ = emptyProtobufList();
    private static final TrackListMessage DEFAULT_INSTANCE;

    public boolean hasLabel() {
        return (this.bitField0_ & 1) != 0;
    }

    public String getLabel() {
        return this.label_;
    }

    /**
     * The stored int is widened to long on return.
     */
    public long getSequence() {
        return this.sequence_;
    }

    public boolean getComplete() {
        return this.complete_;
    }

    public boolean hasTimestamp() {
        return (this.bitField0_ & 2) != 0;
    }

    public List<TrackEntry> getItemsList() {
        return this.items_;
    }

    public int getSegmentsCount() {
        return this.segments_.size();
    }

    public ConfigData getSegments(int index) {
        return this.segments_.get(index);
    }

    public List<TagInfo> getTags() {
        return this.tags_;
    }

    /**
     * Returns the same object as getDefaultInstance.
     */
    public static TrackListMessage getInstance() {
        return DEFAULT_INSTANCE;
    }

    public static TrackListBuilder newBuilder4() {
        return DEFAULT_INSTANCE.newBuilderInstance();
    }

    /**
     * Null icmp throws NullPointerException from getClass before any change. A non-modifiable list
     * is swapped for the result of growList, then set replaces the element at index asc rather
     * than appending.
     */
    public static void setSegment(TrackListMessage intent, int asc, ConfigData icmp) {
        icmp.getClass();
        if (!intent.segments_.isModifiable()) {
            intent.segments_ = ProtoMessage.growList(intent.segments_);
        }
        intent.segments_.set(asc, icmp);
    }

    /**
     * Assigns a fresh empty list instead of clearing in place, so a list obtained earlier from
     * getTags keeps its contents.
     */
    public static void clearTags(TrackListMessage mutableBoolean) {
        mutableBoolean.tags_ = emptyProtobufList();
    }

    public static TrackListMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int i, Object obj, Object obj2) {
        // Same mapping as in ItemListMessage: 1 gives the byte 1, 3 the schema, 4 a new message, 5
        // a new builder, 6 the default instance, and other codes null.
        int i2 = i - 1;
        if (i2 == 0) {
            return (byte) 1;
        }
        if (i2 == 2) {
            // The Class entries give the runtime the element types of the four repeated message
            // fields.
            return newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", TrackEntry.class, "", ConfigData.class, "", TagInfo.class, "", "", "", ListItem.class});
        }
        if (i2 == 3) {
            return new TrackListMessage();
        }
        if (i2 == 4) {
            return new TrackListBuilder(null);
        }
        if (i2 != 5) {
            return null;
        }
        return DEFAULT_INSTANCE;
    }

    static {
        // Registering the default instance lets ProtoMessage find it by class when it parses or
        // builds this type.
        TrackListMessage deviceConfigProto = new TrackListMessage();
        DEFAULT_INSTANCE = deviceConfigProto;
        ProtoMessage.registerDefaultInstance(TrackListMessage.class, deviceConfigProto);
    }
}
