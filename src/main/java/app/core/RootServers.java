/*
 * Builds fixed InetAddress objects for the thirteen DNS root servers, lettered a through m, in
 * IPv4 and IPv6 form, without any network lookup. Static initialization fills the two arrays by
 * calling the create methods. Those methods also record each address in a per-letter cache map.
 * The random methods then pick one array entry.
 */
package app.core;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RootServers {
    /**
     * These caches must be declared above the arrays: static fields initialize in textual order,
     * and the create methods put into them while the arrays are being built, so a later
     * declaration would still be null at that point.
     */
    public static final Map<Character, Inet4Address> ipv4Cache = new HashMap<>();
    public static final Map<Character, Inet6Address> ipv6Cache = new HashMap<>();

    public static final Inet4Address[] IPV4_ROOTS = {
            createIpv4Root('a', 198, 41, 0, 4),

            createIpv4Root('b', 192, 228, 79, 201),

            createIpv4Root('c', 192, 33, 4, 12),

            createIpv4Root('d', 199, 7, 91, 13),

            createIpv4Root('e', 192, 203, 230, 10),

            createIpv4Root('f', 192, 5, 5, 241),

            createIpv4Root('g', 192, 112, 36, 4),

            createIpv4Root('h', 198, 97, 190, 53),

            createIpv4Root('i', 192, 36, 148, 17),

            createIpv4Root('j', 192, 58, 128, 30),

            createIpv4Root('k', 193, 0, 14, 129),

            createIpv4Root('l', 199, 7, 83, 42),

            createIpv4Root('m', 202, 12, 27, 33),
    };

    public static final Inet6Address[] IPV6_ROOTS = {
            createIpv6Root('a', 0x2001, 0x503, 0xba3e, 0, 0, 0, 0x2, 0x30),

            createIpv6Root('b', 0x2001, 0x500, 0x84, 0, 0, 0, 0, 0xb),

            createIpv6Root('c', 0x2001, 0x500, 0x2, 0, 0, 0, 0, 0xc),

            createIpv6Root('d', 0x2001, 0x500, 0x2d, 0, 0, 0, 0, 0xd),

            createIpv6Root('e', 0x2001, 0x500, 0xa8, 0, 0, 0, 0, 0xe),

            createIpv6Root('f', 0x2001, 0x500, 0x2f, 0, 0, 0, 0, 0xf),

            createIpv6Root('g', 0x2001, 0x500, 0x12, 0, 0, 0, 0, 0xd0d),

            createIpv6Root('h', 0x2001, 0x500, 0x1, 0, 0, 0, 0, 0x53),

            createIpv6Root('i', 0x2001, 0x7fe, 0, 0, 0, 0, 0, 0x53),

            createIpv6Root('j', 0x2001, 0x503, 0xc27, 0, 0, 0, 0x2, 0x30),

            createIpv6Root('k', 0x2001, 0x7fd, 0, 0, 0, 0, 0, 0x1),

            createIpv6Root('l', 0x2001, 0x500, 0x9f, 0, 0, 0, 0, 0x42),

            createIpv6Root('m', 0x2001, 0xdc3, 0, 0, 0, 0, 0, 0x35),
    };

    public static Inet4Address randomIpv4Root(Random random) {
        // The nextInt bound is the array length, 13, so the index is uniform over 0 to 12 and
        // always in range.
        return IPV4_ROOTS[random.nextInt(IPV4_ROOTS.length)];
    }

    public static Inet4Address createIpv4Root(char letter, int a, int b, int c, int d) {
        // Char plus String concatenates, so 'a' gives the hostname a.root-servers.net.
        String hostname = letter + ".root-servers.net";
        try {
            // getByAddress only attaches the given name to the raw bytes and makes no lookup; with
            // exactly four bytes it yields an Inet4Address.
            var address = (Inet4Address) InetAddress.getByAddress(hostname, new byte[]{
                    (byte) a, (byte) b, (byte) c, (byte) d,
            });
            ipv4Cache.put(letter, address);
            return address;
        } catch (UnknownHostException e) {
            throw new RuntimeException(e); // this should never happen
        }
    }

    public static Inet6Address randomIpv6Root(Random random) {
        return IPV6_ROOTS[random.nextInt(IPV6_ROOTS.length)];
    }

    public static Inet6Address createIpv6Root(char letter, int a, int b, int c, int d, int e, int f, int g, int h) {
        String hostname = letter + ".root-servers.net";
        try {
            // Each 16-bit group becomes two bytes, the high byte from the right shift and the low
            // byte from the narrowing cast, e.g. 0xba3e gives 0xba then 0x3e, for 16 bytes in
            // network order.
            var address = (Inet6Address) InetAddress.getByAddress(hostname, new byte[]{
                    (byte) (a >> 8), (byte) a, (byte) (b >> 8), (byte) b,
                    (byte) (c >> 8), (byte) c, (byte) (d >> 8), (byte) d,
                    (byte) (e >> 8), (byte) e, (byte) (f >> 8), (byte) f,
                    (byte) (g >> 8), (byte) g, (byte) (h >> 8), (byte) h
            });
            ipv6Cache.put(letter, address);
            return address;
        } catch (UnknownHostException ex) {
            throw new RuntimeException(ex); // this should never happen
        }
    }
}
