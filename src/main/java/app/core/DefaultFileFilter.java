/*
 * Filename filter that defers every decision to FileNameRules.matches and is shared through a
 * single static instance.
 */
package app.core;

import java.io.File;
import java.io.FilenameFilter;

public final class DefaultFileFilter implements FilenameFilter {

    public static final DefaultFileFilter instance = new DefaultFileFilter();

    public static FilenameFilter getInstance() {
        return instance;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return FileNameRules.matches(dir, filename);
    }
}
