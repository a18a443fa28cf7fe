/*
 * Holds ExoPlayer playback parameters, with getTimestamp reporting a long timestamp.
 */
package app.core;

import com.google.android.exoplayer2.PlaybackParameters;

public interface ValueHolder {

  PlaybackParameters get();

  void set(PlaybackParameters value);

  long getTimestamp();
}
