package app.core;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Passes the parser and the message up to JsonParseException.
 */
public class JsonParseFailure extends JsonParseException {

    public JsonParseFailure(JsonParser parser, JsonToken currentToken, String message) {
        super(parser, message);
    }
}
