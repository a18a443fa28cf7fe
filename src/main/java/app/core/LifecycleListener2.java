/*
 * Callback interface for start and stop, and for attaching and detaching a DrawingView.
 */
package app.core;

import ja.burhanrashid52.photoeditor.DrawingView;

public interface  LifecycleListener2 {

    public void onStarted();

    public void onAttached(DrawingView uri);

    public void onDetached(DrawingView token);

    public void onStopped();
}
