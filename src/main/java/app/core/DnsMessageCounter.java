/*
 * Counts DNS queries sent during one resolution and remembers which questions went to which server
 * address. recordQuery rejects a repeated question to the same address and stops the resolution
 * once the count passes options.maxQueries, while decrementCount lets a caller give one query
 * back.
 */
package app.core;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;

public class DnsMessageCounter {

    public final DnsClientOptions options;
    public final HashMap<InetAddress, Set<Question>> queriesByAddress = new HashMap<>();
    public int count;

    public DnsMessageCounter(DnsClientOptions options) {
        this.options = options;
    }

    public void decrementCount() {
        count--;
    }

    /**
     * A first query to a new address stores an empty set before any check, so the address stays
     * known even if the limit check then throws.
     */
    public void recordQuery(InetAddress address, DnsMessage query)
            throws ResolutionException.DuplicateQueryException, ResolutionException.TooManyQueriesException {
        Question question = query.getQuestion();
        if (!queriesByAddress.containsKey(address)) {
            queriesByAddress.put(address, new HashSet<Question>());
        } else if (queriesByAddress.get(address).contains(question)) {
            throw new ResolutionException.DuplicateQueryException(address, question);
        }
        // The count rises before the limit check: with maxQueries 3, the fourth query makes count
        // 4 > 3 and throws, and its question is not added to the set.
        count++;

        if (count > options.maxQueries) {
            throw new ResolutionException.TooManyQueriesException();
        }

        queriesByAddress.get(address).add(question);
    }
}
