package app.core;

import java.io.File;
import java.io.FilenameFilter;

/** A shared file name filter that delegates to {@link FileNameMatcher#matches}. */
public final class FileNameFilter implements FilenameFilter {
    
    public static final FileNameFilter INSTANCE = new FileNameFilter();

    /** Returns the shared instance. */
    public static FilenameFilter getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps no state, so one shared instance serves every caller.
     */
    public boolean accept(File filedir, String fileName) {
    	return FileNameMatcher.matches(filedir, fileName);
    }

}
