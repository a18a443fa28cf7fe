/*
 * Receives encoded protocol fields one at a time, each keyed by its field number.
 */
package app.core;

public interface FieldVisitor {
    void writeUInt64(int fieldNumber, long value);

    void writeFixed64(int fieldNumber, long value);

    void writeFixed32(int fieldNumber, int value);

    void writeBytes(int fieldNumber, ItemCollection value);

    void writeStartGroup(int fieldNumber);

    void writeEndGroup(int fieldNumber);
}
