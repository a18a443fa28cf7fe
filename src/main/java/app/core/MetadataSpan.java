package app.core;

import androidx.core.util.Preconditions;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public abstract class MetadataSpan extends ReplacementSpan {
  public final GlyphMetadata metadata;

  public final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
  public short width = -1;
  public float scale = 1.0f;

  public MetadataSpan(GlyphMetadata metadata) {
    Preconditions.checkNotNull(metadata, "metadata cannot be null");
    this.metadata = metadata;
  }

  public final GlyphMetadata getMetadata() {
    return metadata;
  }

  /**
   * Scales the span to the height of the paint's font and copies the font metrics into
   * {@code fm} when it is given.
   */
  @Override
  public int getSize(
      Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    paint.getFontMetricsInt(fontMetrics);
    int fontHeight = Math.abs(fontMetrics.descent - fontMetrics.ascent);
    scale = 1.0f * fontHeight / metadata.getHeight();
    metadata.getHeight();
    width = (short) (metadata.getWidth() * scale);

    // Every span reports the paint's font metrics, so the line height stays uniform.
    if (fm != null) {
      fm.ascent = fontMetrics.ascent;
      fm.descent = fontMetrics.descent;
      fm.top = fontMetrics.top;
      fm.bottom = fontMetrics.bottom;
    }
    return width;
  }

  public final int getWidth() {
    return width;
  }
}
