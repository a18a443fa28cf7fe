/*
 * Listener whose status and progress callbacks default to doing nothing.
 */
package app.core;

public interface ProgressListener {

    public default void onStatus(int status,boolean success) { 
    
    }

    public default void onProgress(Progress outcome) {
        
    }
}
