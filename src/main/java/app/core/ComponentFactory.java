package app.core;

import android.os.Handler;

public interface ComponentFactory {
  MediaRenderer[] createComponents(
      Handler eventHandler,
      VideoRendererListener videoRendererEventListener,
      AudioRendererListener audioRendererEventListener,
      TextRendererOutput textRendererOutput,
      MetadataRendererOutput metadataRendererOutput);
}
