/*
 * AutoValue value type for an event bound for a named backend, holding its priority, payload,
 * encoding event and a transformer that turns the encoding's payload into bytes.
 */
package app.core;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class EncodedEvent {

	public abstract String getBackendName();

	public abstract Migration getPriority();

	public abstract EventPayload getPayload();


	public abstract com.google.android.datatransport.Event<?> getEncoding();

	public abstract Transformer<?, byte[]> getTransformer();

	/**
	 * The raw cast is needed because the transformer's input type is a wildcard; it is applied to
	 * the encoding event's payload, not to getPayload().
	 */
	public byte[] encode() {
		return (byte[]) ((Transformer) getTransformer()).apply(getEncoding().getPayload());
	}

	/**
	 * Calling build() on the generated builder fails if a required property was left unset.
	 */
	public static Builder builder() {
		return new AutoValue_EncodedEvent.Builder();
	}

	@AutoValue.Builder
	public abstract static class Builder {
		public abstract Builder setBackendName(String str);

		public abstract Builder setPriority(Migration priority);

		public abstract Builder setPayload(EventPayload payload);

		public abstract Builder setTransformer(
				Transformer<?, byte[]> transformer);

		public abstract Builder setEncoding(
				com.google.android.datatransport.Event<?> encoding);

		public abstract EncodedEvent build();
	}
}
