/*
 * Subclass that adds nothing to SequenceUtils.
 */
package app.core;

public class ResultHolder2 extends SequenceUtils {
}
