package app.core;

import java.io.Writer;
import java.util.Map;

public interface WritableTemplate extends Result {

    public Writer writeTo(Writer writer, Map<String, Result> writables) throws NoSuchItemException;
}
