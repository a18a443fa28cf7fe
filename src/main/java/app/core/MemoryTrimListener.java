package app.core;

import java.util.WeakHashMap;

public abstract class MemoryTrimListener {

    // The map is created and immediately discarded.
    static {
        new WeakHashMap<>();
    }

    /**
     * Subclasses decide how much memory to release for the given level.
     */
    public abstract void onTrimMemory(int level);
}
