package app.core;

import java.io.DataOutputStream;
import java.io.IOException;

import org.minidns.dnsname.DnsName;
import org.minidns.record.Data;

/**
 * A record made of a single name, serialized as that name alone.
 */
public abstract class NameRecord extends Data {

    public final DnsName name;

    public NameRecord(DnsName name) {
        this.name = name;
    }

    @Override
    public void serialize(DataOutputStream dos) throws IOException {
        name.writeToStream(dos);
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
