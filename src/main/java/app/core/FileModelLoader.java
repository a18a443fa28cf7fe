/*
 * Accepts every File model and wraps it in a FileDataFetcher, ignoring size and options.
 */
package app.core;

import java.io.File;

public class FileModelLoader implements ModelLoader<File, File> {
    @Override
    public DataFetcher<File> load(File model, int width, int height, Options options) {
        return new FileDataFetcher(model);
    }

    @Override
    public boolean handles(File model, Options options) {
        return true;
    }
}
