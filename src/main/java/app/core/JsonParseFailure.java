package app.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Passes the parser and the message up to JsonException.
 */
public class JsonParseFailure extends JsonException {

    public JsonParseFailure(JsonParser parser, JsonToken currentToken, String message) {
        super(parser, message);
    }
}
