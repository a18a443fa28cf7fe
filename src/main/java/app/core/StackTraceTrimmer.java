/*
 * Caps a stack trace at maxFrames entries; traces within the cap come back as the same array,
 * longer ones are cut to their opening and closing frames.
 */
package app.core;

public class StackTraceTrimmer implements StackTraceTransformer
{

    public final int maxFrames;

    public StackTraceTrimmer(int i)
    {
        maxFrames = i;
    }

    // keeps the first and the last frames, dropping the middle ones
    @Override
    public StackTraceElement[] transform(StackTraceElement as[])
    {
        if(as.length <= maxFrames)
            return as;
        // With an odd cap the head gets the extra frame: maxFrames 5 gives i = 2 tail frames and j
        // = 3 head frames.
        int i = maxFrames / 2;
        int j = maxFrames - i;
        StackTraceElement as1[] = new StackTraceElement[maxFrames];
        System.arraycopy(as, 0, as1, 0, j);
        System.arraycopy(as, as.length - i, as1, j, i);
        return as1;
    }
}
