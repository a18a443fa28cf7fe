package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

/** Handles 'BECOMING_NOISY' broadcasts. */
public final class NoisyAudioReceiver {
  /** Listener of {@link NoisyAudioReceiver} events. */
  public interface NoisyListener {

    /** Called upon a 'BECOMING_NOISY' broadcast. */
    void onBecomingNoisy();
  }

  public final Context context;
  public final NoisyReceiver receiver;

  public boolean registered;

  /**
   * Creates the manager.
   *
   * @param context A {@link Context}.
   * @param eventHandler A {@link Handler} for the thread that will receive the broadcast.
   * @param listener The {@link NoisyListener} that will be notified.
   */
  public NoisyAudioReceiver(Context context, Handler eventHandler, NoisyListener listener) {
    // Keeps the application context, not the caller's, for the lifetime of this object.
    this.context = context.getApplicationContext();
    receiver = new NoisyReceiver(eventHandler, listener);
  }

  /**
   * Sets whether the component is enabled.
   *
   * <p>Only enabled components will notify their {@link NoisyListener}s.
   */
  public void setRegistered(boolean register) {
    // Acts only on a change of state, so repeated calls with the same value never register or
    // unregister twice.
    if (register && !registered) {
      context.registerReceiver(
          receiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
      registered = true;
    } else if (!register && registered) {
      context.unregisterReceiver(receiver);
      registered = false;
    }
  }

  public final class NoisyReceiver extends BroadcastReceiver implements Runnable {

    public final Handler eventHandler;
    public final NoisyListener listener;

    public NoisyReceiver(Handler eventHandler, NoisyListener listener) {
      this.eventHandler = eventHandler;
      this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        // Posts to eventHandler so the listener runs on that handler's thread.
        eventHandler.post(this);
      }
    }

    @Override
    public void run() {
      // Checked again on the handler thread, so a broadcast posted just before unregistering is
      // dropped.
      if (registered) {
        listener.onBecomingNoisy();
      }
    }
  }
}
