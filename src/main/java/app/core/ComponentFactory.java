/*
 * Factory contract for building the ExoPlayer renderer array, handing the renderers the handler
 * and listeners they report to.
 */
package app.core;

import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.Renderer;
import android.os.Handler;

public interface ComponentFactory {
  /**
   * The returned array holds every renderer the player will use, each wired to the matching
   * listener or output.
   */
  Renderer[] createComponents(
      Handler eventHandler,
      VideoRendererEventListener videoRendererEventListener,
      AudioRendererEventListener audioRendererEventListener,
      TextOutput textRendererOutput,
      MetadataOutput metadataRendererOutput);
}
