/*
 * Reads a table from a little-endian ByteBuffer through the Table helpers. Field slot 4 holds an
 * int count, and field slot 6 is read both through stringStart and as a vector of 4-byte entries
 * that getElement resolves into TableElement objects.
 */
package app.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FlatTableReader extends Table {
  public static FlatTableReader fromBuffer(ByteBuffer _bb) {
    return initWith(_bb, new FlatTableReader());
  }

  public static FlatTableReader initWith(ByteBuffer _bb, FlatTableReader obj) {
    _bb.order(ByteOrder.LITTLE_ENDIAN);
    // The int stored at the buffer's position is relative to that position; for example, position
    // 8 holding 16 puts the table at 24.
    return obj.reset(_bb.getInt(_bb.position()) + _bb.position(), _bb);
  }

  public int getValue() {
    int o = fieldOffset(6);
    // A zero field offset means the field is absent, so 0 is returned.
    return o != 0 ? stringStart(o) : 0;
  }

  public void setBuffer(int _offs, ByteBuffer _buf) {
    offset = _offs;
    buffer = _buf;
  }

  public int getCount() {
    int o = fieldOffset(4);
    return o != 0 ? buffer.getInt(o + offset) : 0;
  }

  public TableElement getElement(TableElement obj, int j) {
    int o = fieldOffset(6);
    // Each vector entry is 4 bytes, so element j sits at vector start plus j*4; null is returned
    // when the field is absent.
    return o != 0 ? obj.reset(indirect(vector(o) + j * 4), buffer) : null;
  }

  public FlatTableReader reset(int _offs, ByteBuffer _buf) {
    setBuffer(_offs, _buf);
    return this;
  }
}
