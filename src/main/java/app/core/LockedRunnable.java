/*
 * Runs the SyncTask's locked work while holding its lock; the finally block releases the lock even
 * when the work throws.
 */
package app.core;

public final class LockedRunnable implements Runnable {
    final SyncTask owner;

    public LockedRunnable(SyncTask syncTask) {
        this.owner = syncTask;
    }

    @Override
    public final void run() {
        SyncTask.getLock(this.owner).lock();
        try {
            SyncTask.runLockedTask(this.owner);
        } finally {
            SyncTask.getLock(this.owner).unlock();
        }
    }
}
