/*
 * Iterator over objects that adds nextValue beside the usual next method.
 */
package app.core;

import java.util.Iterator;

public interface ValueIterator extends Iterator<Object> {
    Object nextValue();
}
