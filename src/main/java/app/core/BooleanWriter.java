package app.core;

import java.io.IOException;

/**
 * Stateless, so the shared INSTANCE can serve every caller.
 */
public final class BooleanWriter implements ValueWriter {
    public static final BooleanWriter INSTANCE = new BooleanWriter();

    public static ValueWriter getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object value, Object context) throws IOException {
        // Needs a Boolean value and a WriterContext; other types throw ClassCastException.
        PrimitiveWriters.writeBoolean((Boolean) value, (WriterContext) context);
    }
}
