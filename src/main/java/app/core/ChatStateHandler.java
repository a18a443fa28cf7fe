package app.core;

/**
 * Queries and toggles for the per-thread chat state and for the connection state.
 */
public interface ChatStateHandler {

  boolean shouldRetry(ChatThread messagingThread, int what);
  
  boolean isPinned(ChatThread messagingThread);
  
  boolean isMuted(ChatThread messagingThread);
  
  boolean isConnected();
  
  boolean setArchived(ChatThread messagingThread, boolean archived);
  
  boolean isScheduled(ChatThread messagingThread, int what, long when);
  
  boolean isOnline();
  
  boolean isStarred(ChatThread messagingThread);
  
  boolean setMuted(ChatThread messagingThread, boolean muted);
  
  boolean isDeleted(ChatThread messagingThread);
}
