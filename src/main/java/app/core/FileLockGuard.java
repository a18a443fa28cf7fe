/*
 * Serializes work on one file across threads and, optionally, across processes. Each guard takes a
 * ReentrantLock shared by every guard for the same absolute lock-file path, then, if file locking
 * is enabled, an exclusive OS lock on the ".lck" file. acquire and release must be paired on the
 * same thread, since release unlocks that ReentrantLock.
 */
package app.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileLockGuard {
    public static final Map<String, Lock> LOCKS = new HashMap<>();
    public FileChannel fileChannel;
    public final boolean fileLockEnabled;
    public final File lockFile;
    public final Lock threadLock;

    public FileLockGuard(String parentPath, File baseDir, boolean fileLockEnabled) {
        this.lockFile = new File(baseDir, parentPath + ".lck");
        this.threadLock = lockFor(this.lockFile.getAbsolutePath());
        this.fileLockEnabled = fileLockEnabled;
    }

    public static Lock lockFor(String filePath) {
        Lock result;
        Map<String, Lock> map = LOCKS;
        // Lookup and insert happen under the map's monitor, so two guards for one path cannot end
        // up with different locks.
        synchronized (map) {
            result = map.get(filePath);
            if (result == null) {
                result = new ReentrantLock();
                map.put(filePath, result);
            }
        }
        return result;
    }

    public void release() {
        FileChannel fileChannel = this.fileChannel;
        if (fileChannel != null) {
            try {
                // Closing the channel releases the OS file lock; a close error is ignored so the
                // thread lock below is still released.
                fileChannel.close();
            } catch (IOException e) {
            }
        }
        this.threadLock.unlock();
    }

    public void acquire() {
        this.threadLock.lock();
        if (!this.fileLockEnabled) {
            return;
        }
        try {
            this.fileChannel = new FileOutputStream(this.lockFile).getChannel();
            this.fileChannel.lock();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to grab copy lock.", e);
        }
    }
}
