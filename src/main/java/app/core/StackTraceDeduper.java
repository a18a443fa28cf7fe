/*
 * Shortens stack traces by collapsing back-to-back repeats of the same run of frames.
 * collapseRepeats scans the trace once and keeps a map from each frame to the index where it was
 * last seen. A frame seen before marks a candidate run, which isRepeatedSequence confirms frame by
 * frame. Copies past maxRepeats are dropped.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

public class StackTraceDeduper implements StackTraceTransformer {

    // Maximum repeats to show before deduping.
    public final int maxRepeats;

    public StackTraceDeduper(int maxRepeats) {
        this.maxRepeats = maxRepeats;
    }

    @Override
    public StackTraceElement[] transform(StackTraceElement[] original) {
        StackTraceElement[] deduped = collapseRepeats(original, maxRepeats);
        // Returns the very same array when nothing was removed, including for an empty trace.
        return (deduped.length < original.length) ? deduped : original;
    }

    public static StackTraceElement[] collapseRepeats(StackTraceElement[] elements, int maxRepeats) {
        int numWritten = 0;
        int repeats = 1;
        Map<StackTraceElement, Integer> previous = new HashMap<StackTraceElement, Integer>();

        StackTraceElement[] result = new StackTraceElement[elements.length];

        int index = 0;
        while (index < elements.length) {
            StackTraceElement element = elements[index];

            Integer seenAt = previous.get(element);
            // Remember where this element was met, before any skip below.
            previous.put(element, index);
            // With maxRepeats 1, [A,B,A,B,A,B,C] keeps the first A and B, skips both later A,B
            // runs, and yields [A,B,C]. With maxRepeats 2 it yields [A,B,A,B,C].
            if (seenAt == null || !isRepeatedSequence(elements, seenAt, index)) {
                result[numWritten++] = elements[index];
                repeats = 1;
            } else {
                // Is repeated sequence.
                int sequenceLength = index - seenAt;
                // repeats starts at 1 for the first run and resets to 1 whenever a non-repeating
                // frame is written. A maxRepeats of 1 or less therefore keeps no extra copies.
                if (repeats < maxRepeats) {
                    // Copy sequence elements.
                    System.arraycopy(elements, index, result, numWritten, sequenceLength);
                    numWritten += sequenceLength;
                    repeats++;
                }
                // Jumps past the whole repeated run. Frames skipped this way keep their older
                // entries in the map.
                index += sequenceLength - 1;
            }
            ++index;
        }

        StackTraceElement[] result2 = new StackTraceElement[numWritten];
        System.arraycopy(result, 0, result2, 0, numWritten);
        return result2;
    }

    // Checks if next sequence of items are equal to those starting at previousIndex.
    public static boolean isRepeatedSequence(StackTraceElement[] elements, int previousIndex, int currentIndex) {
        int sequenceLength = currentIndex - previousIndex;

        // Too few frames remain for a full copy of the run, so it does not count as a repeat.
        if (currentIndex + sequenceLength > elements.length) {
            return false;
        }

        for (int i = 0; i < sequenceLength; i++) {
            if (!elements[previousIndex + i].equals(elements[currentIndex + i])) {
                return false;
            }
        }
        return true;
    }
}
