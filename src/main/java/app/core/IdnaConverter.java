/*
 * Converts domain names between Unicode and ASCII forms with java.net.IDN for minidns. The root
 * name's ASCII form is returned unchanged instead of being passed to IDN.
 */
package app.core;

import org.minidns.dnsname.DnsName;
import org.minidns.idna.IdnaTransformator;

import java.net.IDN;

public class IdnaConverter implements IdnaTransformator {
    @Override
    public String toASCII(String domain) {
        return DnsName.ROOT.ace.equals(domain) ? DnsName.ROOT.ace : IDN.toASCII(domain);
    }

    @Override
    public String toUnicode(String domain) {
        return IDN.toUnicode(domain);
    }
}
