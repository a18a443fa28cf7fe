/*
 * Lets JsonValueParser be used wherever a ValueReader is required, through one shared instance.
 */
package app.core;

import android.util.JsonReader;

import java.io.IOException;

/** Adapter that directly delegates to the default JSON value parser. */
public final class JsonValueReader implements JsonValueParser.ValueReader {
  /**
   * Stateless, so getAdapter always returns this same object and callers need not create their
   * own.
   */
  public static final JsonValueReader INSTANCE = new JsonValueReader();

  public static JsonValueParser.ValueReader getAdapter() {
    return INSTANCE;
  }

  @Override
  public Object readValue(JsonReader reader) throws IOException {
    return JsonValueParser.parseValue(reader);
  }
}
