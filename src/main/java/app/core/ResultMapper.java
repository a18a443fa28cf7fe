package app.core;

public interface ResultMapper {

    /**
     * Maps a response to a result, using the converter for errors.
     */
    Result map(Object analysisTypeResponse, Converter errorConverter);
}
