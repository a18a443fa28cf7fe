/*
 * Immutable cache record built with AutoValue, holding a key, version, policy, expiry time, size
 * and a map of string values. The builder's put methods store numbers as decimal text, and the
 * typed getters parse that text back on read, so both sides rely on the same format.
 */
package app.core;

import com.google.auto.value.AutoValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@AutoValue
public abstract class CacheEntry {
    
    public abstract String getKey();
    public abstract Map<String, String> getValues();
    public abstract Integer getVersion();
    public abstract CachePolicy getPolicy();

    public abstract long getExpiryTime();

    public abstract long getSizeBytes();

    /**
     * Parses the stored text as a decimal int; an absent key gives 0, and text that is not an int,
     * such as "4.2", throws NumberFormatException. Example: with values {"n"="42"}, getInt("n") is
     * 42 and getInt("m") is 0.
     */
    public final int getInt (String key) {
        String value = getValues().get(key);
        return value == null ? 0 : Integer.valueOf(value);
    }
    public final long getLong (String key) {
        String value = getValues().get(key);
        return value == null ? 0 : Long.valueOf(value);
    }
    /**
     * An absent key, or a key mapped to null through putString, gives an empty string rather than
     * null.
     */
    public final String getString (String key) {
        String value = getValues().get(key);
        return value == null ? "" : value;
    }
    /** Exposes the values map as a read-only map. */
    public final Map<String, String> asReadOnlyValues() {
        // The wrapper is a view: it blocks writes made through it but still shows the entry's own
        // map.
        return Collections.unmodifiableMap(getValues());
    }

    
    public static Builder builder() {
        // Seeds a fresh mutable map so putInt, putLong and putString have a map to write into
        // before any setValues call.
        return new AutoValue_CacheEntry.Builder().setValues(new HashMap<String, String>());
    }

    public Builder toBuilder() {
        return new AutoValue_CacheEntry.Builder()
                .setKey(getKey())
                .setVersion(getVersion())
                .setPolicy(getPolicy())
                .setExpiryTime(getExpiryTime())
                .setSizeBytes(getSizeBytes())
                .setValues(new HashMap<String, String>(getValues()));
    }
    
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setKey(String key);

        public abstract Builder setSizeBytes(long size);

        public abstract Builder setVersion(Integer version);
        

        /** Accumulate int value in the values map. */
        public final Builder putInt(String key, int value) {
            // Stored as decimal text, so putInt("n", -7) stores "-7", which getInt reads back as
            // -7; a key that is already present is overwritten.
            getValues().put(key, String.valueOf(value));
            return this;
        }

        /** Accumulate long value in the values map. */
        public final Builder putLong (String key, long value) {
            getValues().put(key, String.valueOf(value));
            return this;
        }

        /** Accumulates a string value in the values map. */
        public final Builder putString (String key, String value) {
            getValues().put(key, value);
            return this;
        }

        
        public abstract Map<String, String> getValues();
        public abstract Builder setValues(Map<String, String> value);

        public abstract Builder setPolicy(CachePolicy policy);

        public abstract Builder setExpiryTime (long value);
        
        

        /** Returns a new instance of {@link CacheEntry}. */
        public abstract CacheEntry build();
    }

}
