/*
 * A Table that can be pointed at another position and buffer and reused, returning itself for
 * chaining.
 */
package app.core;

import java.nio.ByteBuffer;

public class TableElement extends Table {

    public TableElement reset(int offset, ByteBuffer buffer) {
        this.offset = offset;
        this.buffer = buffer;
        return this;
    }
}
