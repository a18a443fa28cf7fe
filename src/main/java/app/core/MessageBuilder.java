/*
 * Builder for an Entry message. Each mutator first ensures a private copy, then delegates to a
 * static Entry setter and returns this for chaining. Getters read the current message directly
 * without copying.
 */
package app.core;

import java.util.Collections;
import java.util.List;

public final class MessageBuilder extends AbstractMessageBuilder<Entry, MessageBuilder> implements MessageOrBuilder {
    public MessageBuilder() {
        super(Entry.getDefaultInstance());
    }

    /**
     * The marker is ignored; this only chains to the no-argument constructor.
     */
    public MessageBuilder(BuilderAccessMarker marker) {
        this();
    }

    /**
     * Every mutator opens with this step. copyOnWrite runs at most once while needsCopy is set,
     * then the flag is cleared so later edits reuse the copy.
     */
    public final MessageBuilder clearIds() {
        if (this.needsCopy) {
            copyOnWrite();
            this.needsCopy = false;
        }
        Entry.clearIds((Entry) this.message);
        return this;
    }

    public final MessageBuilder setSize(int i) {
        if (this.needsCopy) {
            copyOnWrite();
            this.needsCopy = false;
        }
        Entry.setSize((Entry) this.message, i);
        return this;
    }

    public final MessageBuilder setItem(int i, Item builder) {
        if (this.needsCopy) {
            copyOnWrite();
            this.needsCopy = false;
        }
        Entry.setItem((Entry) this.message, i, builder);
        return this;
    }

    /**
     * The nested builder is built first, and only the built Item is stored.
     */
    public final MessageBuilder setItem(int i, Builder builder) {
        if (this.needsCopy) {
            copyOnWrite();
            this.needsCopy = false;
        }
        Entry.setItem((Entry) this.message, i, (Item) builder.build());
        return this;
    }

    public final MessageBuilder addItem(Item builder) {
        if (this.needsCopy) {
            copyOnWrite();
            this.needsCopy = false;
        }
        Entry.addItem((Entry) this.message, builder);
        return this;
    }

    public final long getTimestamp() {
        return ((Entry) this.message).getTimestamp();
    }

    public final MessageBuilder setTimestamp(long j) {
        if (this.needsCopy) {
            copyOnWrite();
            this.needsCopy = false;
        }
        Entry.setTimestamp((Entry) this.message, j);
        return this;
    }

    public final boolean isEnabled() {
        return ((Entry) this.message).isEnabled();
    }

    public final MessageBuilder addItem(Builder builder) {
        if (this.needsCopy) {
            copyOnWrite();
            this.needsCopy = false;
        }
        Entry.addItem((Entry) this.message, (Item) builder.build());
        return this;
    }

    /**
     * Appends every element of the iterable in a single call after the copy check.
     */
    public final MessageBuilder addAllItems(Iterable<? extends Item> iterable) {
        if (this.needsCopy) {
            copyOnWrite();
            this.needsCopy = false;
        }
        Entry.addAllItems((Entry) this.message, iterable);
        return this;
    }

    public final long getCount() {
        return ((Entry) this.message).getCount();
    }

    /**
     * Wraps the list in an unmodifiable view, so callers cannot edit items outside the mutators.
     */
    public final List<Item> getItemsList() {
        return Collections.unmodifiableList(((Entry) this.message).getItemsList());
    }

    public final String getName() {
        return ((Entry) this.message).getName();
    }

    public final int getSize() {
        return ((Entry) this.message).getSize();
    }

    public final Item getItem(int i) {
        return ((Entry) this.message).getItem(i);
    }

    public final MessageBuilder setCreatedAt(long j) {
        if (this.needsCopy) {
            copyOnWrite();
            this.needsCopy = false;
        }
        Entry.setCreatedAt((Entry) this.message, j);
        return this;
    }

    public final MessageBuilder setName(String str) {
        if (this.needsCopy) {
            copyOnWrite();
            this.needsCopy = false;
        }
        Entry.setName((Entry) this.message, str);
        return this;
    }
}
