/*
 * Stores fields as parallel tags and values arrays, where size counts the live entries. Each tag
 * packs a field number above its low three bits, which hold a wire type. Wire type 0 or 1 holds a
 * Long, 2 holds an ItemCollection, 3 holds a nested UnknownFieldSet and 5 holds an Integer.
 * storeField appends entries while the set is mutable. makeImmutable ends that, and the shared
 * EMPTY instance is built immutable. getSerializedSize and computeMessageSetSize both read and
 * fill the same memoizedSize cache, where -1 means not yet computed. writeTo replays the entries
 * in insertion order to a FieldVisitor.
 */
package app.core;

import java.util.Arrays;

public final class UnknownFieldSet {
    public static final UnknownFieldSet EMPTY;
    /**
     * -1 means no size has been cached yet.
     */
    public int memoizedSize;
    /**
     * Count of live entries; array slots at or beyond it are spare capacity and are ignored by
     * hashCode, equals and writeTo.
     */
    public int size;
    public int[] tags;
    public Object[] values;
    public boolean mutable;

    public UnknownFieldSet(int size, int[] tags, Object[] values, boolean mutable) {
        this.memoizedSize = -1;
        this.size = size;
        this.tags = tags;
        this.values = values;
        this.mutable = mutable;
    }

    public static UnknownFieldSet getEmpty() {
        return EMPTY;
    }

    /**
     * Appends second's entries after first's in a new mutable set. For example, sizes 2 and 3 give
     * combined arrays of length 5, with second's entries at indices 2 to 4. Neither input is
     * changed.
     */
    public static UnknownFieldSet concat(UnknownFieldSet first, UnknownFieldSet second) {
        int combinedSize = first.size + second.size;
        int[] combinedTags = Arrays.copyOf(first.tags, combinedSize);
        System.arraycopy(second.tags, 0, combinedTags, first.size, second.size);
        Object[] combinedValues = Arrays.copyOf(first.values, combinedSize);
        System.arraycopy(second.values, 0, combinedValues, first.size, second.size);
        return new UnknownFieldSet(combinedSize, combinedTags, combinedValues, true);
    }

    public static UnknownFieldSet newInstance() {
        // Starts empty, with room for eight entries before the first growth.
        return new UnknownFieldSet(0, new int[8], new Object[8], true);
    }

    public UnknownFieldSet() {
        this(0, new int[8], new Object[8], true);
    }

    public final void makeImmutable() {
        // One-way: no method sets mutable back to true, and later storeField calls throw.
        this.mutable = false;
    }

    @Override
    public final int hashCode() {
        // Only the first "size" entries of the backing arrays take part in the hash.
        int tagsHash = 17;
        for (int i = 0; i < this.size; ++i) {
            tagsHash = 31 * tagsHash + this.tags[i];
        }
        int valuesHash = 17;
        for (int i = 0; i < this.size; ++i) {
            // A null value throws NullPointerException here.
            valuesHash = 31 * valuesHash + this.values[i].hashCode();
        }
        int result = 17;
        result = 31 * result + this.size;
        result = 31 * result + tagsHash;
        result = 31 * result + valuesHash;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof UnknownFieldSet)) {
            return false;
        } else {
            UnknownFieldSet other = (UnknownFieldSet)obj;
            // Sets of different sizes are unequal; otherwise entries must match pairwise in order,
            // so the same fields in a different order compare unequal.
            if (this.size != other.size) {
                return false;
            } else {
                int[] ownTags = this.tags;
                int[] otherTags = other.tags;

                int i;
                for(i = 0; i < this.size; ++i) {
                    if (ownTags[i] != otherTags[i]) {
                        return false;
                    }
                }

                Object[] ownValues = this.values;
                Object[] otherValues = other.values;

                for(i = 0; i < this.size; ++i) {
                    // Values are compared with equals, so a nested UnknownFieldSet is compared
                    // recursively.
                    if (!ownValues[i].equals(otherValues[i])) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    public final void storeField(int tag, Object value) {
        if (!this.mutable) {
            throw new UnsupportedOperationException();
        } else {
            // Growth adds 8 slots while size is under 4, and half the size otherwise. A full
            // 8-slot array grows to 12, then 18. A two-entry array from concat grows to 10.
            if (this.size == this.tags.length) {
                int newCapacity = this.size + (this.size < 4 ? 8 : this.size >> 1);
                this.tags = Arrays.copyOf(this.tags, newCapacity);
                this.values = Arrays.copyOf(this.values, newCapacity);
            }

            this.tags[this.size] = tag;
            this.values[this.size] = value;
            ++this.size;
        }
    }

    public final int getSerializedSize() {
        int total = this.memoizedSize;
        if (total != -1) {
            return total;
        } else {
            total = 0;

            for(int i = 0; i < this.size; ++i) {
                int tag = this.tags[i];
                // Splits the tag. For example, tag 10 gives field number 1 (10 >>> 3) and wire
                // type 2 (10 & 7).
                int fieldNumber = tag >>> 3;
                int wireType = tag & 7;
                int partial;
                switch(wireType) {
                    case 0:
                        partial = fieldNumber << 3;
                        total += WireSize.varint32Size(partial) + WireSize.varint64Size(((Long)this.values[i]).longValue());
                        break;
                    case 1:
                        ((Long)this.values[i]).longValue();
                        partial = fieldNumber << 3;
                        total += WireSize.varint32Size(partial) + 8;
                        break;
                    case 2:
                        ItemCollection bytes = (ItemCollection)this.values[i];
                        partial = fieldNumber << 3;
                        int length = bytes.size();
                        // Length-delimited fields cost the tag, a varint length prefix and the
                        // payload bytes.
                        total += WireSize.varint32Size(partial) + length + WireSize.varint32Size(length);
                        break;
                    case 3:
                        // A group is counted as a start tag and an end tag of equal size around
                        // the recursively sized nested set.
                        partial = WireSize.tagSize(fieldNumber);
                        total += partial + partial + ((UnknownFieldSet)this.values[i]).getSerializedSize();
                        break;
                    case 4:
                        throw new IllegalStateException(ErrorMessages.invalidWireType());
                    case 5:
                        ((Integer)this.values[i]).intValue();
                        partial = fieldNumber << 3;
                        total += WireSize.varint32Size(partial) + 4;
                        break;
                    default:
                        throw new IllegalStateException(ErrorMessages.invalidWireType());
                }
            }

            // The cached total is not cleared by storeField.
            this.memoizedSize = total;
            return total;
        }
    }

    /**
     * Sizes every entry as a message-set item, so every value must be an ItemCollection or the
     * cast throws.
     */
    public final int computeMessageSetSize() {
        int total = this.memoizedSize;
        if (total != -1) {
            return total;
        } else {
            total = 0;

            for(int i = 0; i < this.size; ++i) {
                int tag = this.tags[i];
                ItemCollection bytes = (ItemCollection)this.values[i];
                byte itemTag = 8;
                int itemTagSize = WireSize.varint32Size(itemTag);
                int fieldNumber = tag >>> 3;
                byte typeIdTag = 16;
                int itemSize = WireSize.varint32Size(typeIdTag) + WireSize.varint32Size(fieldNumber);
                int messageTagSize = WireSize.varint32Size(24);
                int length = bytes.size();
                itemSize += messageTagSize + length + WireSize.varint32Size(length);
                // The item tag size is added twice, once for the item's start and once for its
                // end.
                total += itemTagSize + itemTagSize + itemSize;
            }

            this.memoizedSize = total;
            return total;
        }
    }

    public final void writeTo(FieldVisitor visitor) {
        // An empty set writes nothing.
        if (this.size != 0) {
            for(int i = 0; i < this.size; ++i) {
                int tag = this.tags[i];
                Object value = this.values[i];
                int fieldNumber = tag >>> 3;
                int wireType = tag & 7;
                switch(wireType) {
                    case 0:
                        visitor.writeUInt64(fieldNumber, (Long)value);
                        break;
                    case 1:
                        visitor.writeFixed64(fieldNumber, (Long)value);
                        break;
                    case 2:
                        visitor.writeBytes(fieldNumber, (ItemCollection)value);
                        break;
                    case 3:
                        // The start group, the nested fields and the end group must be written in
                        // this order to bracket the nested set.
                        visitor.writeStartGroup(fieldNumber);
                        ((UnknownFieldSet)value).writeTo(visitor);
                        visitor.writeEndGroup(fieldNumber);
                        break;
                    case 4:
                    default:
                        // Wire type 4 and any unknown type fail here, just as they do in
                        // getSerializedSize.
                        throw new RuntimeException(ErrorMessages.invalidWireType());
                    case 5:
                        visitor.writeFixed32(fieldNumber, (Integer)value);
                }
            }

        }
    }

    public final void printWithIndent(StringBuilder buffer, int indent) {
        for(int i = 0; i < this.size; ++i) {
            // Each field is printed under its field number, with the wire-type bits shifted off.
            FieldWriter.printField(buffer, indent, String.valueOf(this.tags[i] >>> 3), this.values[i]);
        }

    }

    static {
        // Zero-length arrays and mutable=false make the shared empty set reject storeField.
        EMPTY = new UnknownFieldSet(0, new int[0], new Object[0], false);
    }
}
