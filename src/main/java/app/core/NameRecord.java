package app.core;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record made of a single name, serialized as that name alone.
 */
public abstract class NameRecord extends org.minidns.record.goto_ {

    public final Name name;

    public NameRecord(Name name) {
        this.name = name;
    }

    @Override
    public void try__2(DataOutputStream dos) throws IOException {
        name.writeTo(dos);
    }

    /**
     * Return the string representation of this record.
     *
     * @return this record represented as a domain.
     */
    @Override
    public String toString() {
        // The trailing dot gives the name in fully qualified form.
        return name + ".";
    }
}
