/*
 * Carries the settings for compressing a Bitmap: format, quality, and optimize and progressive
 * flags. The nested builder starts them at PNG, quality 100 and both flags on. Its build method
 * passes the builder to the private constructor, which copies each field once, and the instance
 * then exposes only getters.
 */
package app.core;

import android.graphics.Bitmap;

public class CompressOptions {
    private Bitmap.CompressFormat format;
    private int quality;
    private boolean optimize;
    private boolean progressive;

    public static class CompressOptionsBuilder {
        private boolean optimize;
        private boolean progressive;
        private Bitmap.CompressFormat format;
        private int quality;

        public CompressOptionsBuilder()
        {
            optimize=true;
            progressive=true;
            format=Bitmap.CompressFormat.PNG;
            quality=100;
        }

        public CompressOptions build()
        {
            return new CompressOptions(this);
        }
    }

    /**
     * Private, so instances are made only through CompressOptionsBuilder.build.
     */
    private CompressOptions(CompressOptionsBuilder compressOptions)
    {
        optimize=compressOptions.optimize;
        progressive= compressOptions.progressive;
        format=compressOptions.format;
        quality =compressOptions.quality;
    }

    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    public int getQuality() {
        return quality;
    }

    public boolean getOptimize(){
        return optimize;
    }

    public boolean getProgressive(){
        return progressive;
    }
}
