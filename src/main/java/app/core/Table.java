/*
 * Reads FlatBuffers data in place: fieldOffset finds a field through the table's vtable, and
 * indirect, stringStart and vector follow the relative int offsets stored in the buffer. Both
 * offset and buffer must be set before any call.
 */
package app.core;

import java.nio.ByteBuffer;

/** A FlatBuffers table: the offset of its data in the buffer and the buffer. */
public class Table {
    public int offset;
    public ByteBuffer buffer;

    /** Offset of the field at the given vtable slot, relative to the table, or 0 when absent. */
    public int fieldOffset(int vtableOffset) {
        // The int at the table start is a signed distance back to its vtable, whose first short is
        // the vtable's length in bytes, so slots at or past that length count as absent.
        int vtable = offset - buffer.getInt(offset);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }

    /**
     * Follows a stored relative offset by adding the int found at o to o itself.
     */
    public int indirect(int o) {
        return o + buffer.getInt(o);
    }

    /** Length of the vector at the given field offset. */
    public int stringStart(int o) {
        o += offset;
        return buffer.getInt(o + buffer.getInt(o));
    }

    /** Start of the elements of the vector at the given field offset. */
    public int vector(int o) {
        o += offset;
        return o + buffer.getInt(o) + 4;
    }
}
