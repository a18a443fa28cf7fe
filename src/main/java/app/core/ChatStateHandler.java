/*
 * Declares boolean queries and setters that take an ExoPlayer Player as the thread, plus two
 * checks that take no arguments.
 */
package app.core;

import com.google.android.exoplayer2.Player;

public interface ChatStateHandler {

  boolean shouldRetry(Player messagingThread, int what);
  
  boolean isPinned(Player messagingThread);
  
  boolean isMuted(Player messagingThread);
  
  boolean isConnected();
  
  boolean setArchived(Player messagingThread, boolean archived);
  
  boolean isScheduled(Player messagingThread, int what, long when);
  
  boolean isOnline();
  
  boolean isStarred(Player messagingThread);
  
  boolean setMuted(Player messagingThread, boolean muted);
  
  boolean isDeleted(Player messagingThread);
}
