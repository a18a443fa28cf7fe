/*
 * Mutable holder for a single option, maxQueries, which reads 0 until something sets it.
 */
package app.core;

public class DnsClientOptions {
    public int maxQueries;
}
