package app.core;

public interface  LifecycleListener2 {

    public void onStarted();

    public void onAttached(Attachable uri);

    public void onDetached(Attachable token);

    public void onStopped();
}
