/*
 * Encodes a boxed Boolean into a ValueEncoderContext as a primitive boolean, through one shared
 * instance that getInstance returns.
 */
package app.core;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

public final class BooleanWriter implements ValueEncoder {
    /**
     * The class has no fields, so this single instance can be reused by every caller of
     * getInstance.
     */
    public static final BooleanWriter INSTANCE = new BooleanWriter();

    public static ValueEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object value, Object context) throws IOException {
        // Needs a Boolean value and a ValueEncoderContext; other types throw ClassCastException.
        ((ValueEncoderContext) context).add((boolean) (Boolean) value);
    }
}
