/*
 * Builder for an ItemList message that starts from ItemList.getDefaultInstance() and edits the
 * instance field held by AbstractMessageBuilder. Each mutating method runs the same isBuilt check,
 * then passes this.instance and its argument to a static ItemList helper of matching purpose and
 * returns this so calls chain. Getters skip the check and read this.instance directly, so they see
 * every change made so far. Values passed as nested builders are turned into messages with build()
 * at call time and cast to the type the helper expects.
 */
package app.core;

import java.util.Collections;
import java.util.List;

/**
 * The type arguments make ItemList the message being built and this class the type returned by
 * chained calls.
 */
public final class ItemListBuilder extends AbstractMessageBuilder<ItemList, ItemListBuilder>
        implements ItemListOrBuilder {
    /**
     * Starts from the same ItemList.getDefaultInstance() as the other constructor.
     */
    public ItemListBuilder() {
        super(ItemList.getDefaultInstance());
    }

    public ItemListBuilder(BuilderAccess builderParent) {
        super(ItemList.getDefaultInstance());
    }

    public final ItemListBuilder addAllItems(final Iterable<? extends Item> values) {
        // copyOnWrite runs only while isBuilt is set, and clearing the flag right after means a
        // chain of mutations copies once; the flag stays false until something sets it again.
        // Every mutator below repeats this check before touching this.instance, and a new one
        // needs it too.
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // The whole iterable goes to ItemList.addAllItems in one call, so the copy check runs once
        // however many values there are.
        ItemList.addAllItems(this.instance, values);
        return this;
    }

    public final Item getItem(final int index) {
        // Reads without the copy check because nothing changes; index goes to ItemList.getItem as
        // given, with no bounds check here.
        return ((ItemList) this.instance).getItem(index);
    }

    public final int getItemCount() {
        return ((ItemList) this.instance).getItemCount();
    }

    public final ItemListBuilder setName(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setName(this.instance, value);
        return this;
    }

    public final ItemListBuilder setTimestamp(final long timestamp) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Any long is passed through, negative or zero included; no range check happens in this
        // builder, and the same holds for the other numeric setters below.
        ItemList.setTimestamp(this.instance, timestamp);
        return this;
    }

    public final ItemListBuilder addItem(final ItemBuilder builderForValue) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // build() runs now, and its result must be an Item or the cast throws ClassCastException;
        // addItemRaw below adds an already built Item through the same ItemList.addItem.
        ItemList.addItem(this.instance, (Item) builderForValue.build());
        return this;
    }

    public final ItemListBuilder clearItems() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Empties the item list as a whole; removeItem and removeAt below drop one position
        // instead.
        ItemList.clearItems(this.instance);
        return this;
    }

    public final ItemListBuilder removeItem(final int index) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // index is forwarded unchanged; what happens for an index outside the list is decided by
        // ItemList.removeItem.
        ItemList.removeItem(this.instance, index);
        return this;
    }

    public final String getName() {
        return ((ItemList) this.instance).getName();
    }

    public final ItemListBuilder setItem(final int index, final EntryBuilder builderForValue) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Replaces the element at index with an Entry built from builderForValue, whereas
        // setItemAt below stores a ready Item; the built value must be an Entry for the cast to
        // pass.
        ItemList.setItem(this.instance, index, (Entry) builderForValue.build());
        return this;
    }

    public final ItemListBuilder clearTags() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.clearTags(this.instance);
        return this;
    }

    public final ItemListBuilder setUnsupported(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList list = (ItemList) this.instance;
        int index = ItemList.fieldIndex;
        // Always fails with a NullPointerException.
        throw null;
    }

    public final ItemListBuilder clearCount() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.clearCount(this.instance);
        return this;
    }

    public final ItemListBuilder clearVersion() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Resets the version that setVersion stores, through ItemList.clearVersion.
        ItemList.clearVersion(this.instance);
        return this;
    }

    public final List<Item> getItems() {
        // The unmodifiable view lets callers read the items, but add, remove or set through it
        // throws UnsupportedOperationException, so edits must go through this builder's methods
        // where the copy check runs.
        return Collections.unmodifiableList(((ItemList) this.instance).getItems());
    }

    public final String getTitle() {
        return ((ItemList) this.instance).getTitle();
    }

    public final ItemListBuilder setDuration(final long value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setDuration(this.instance, value);
        return this;
    }

    /**
     * Accepts an Iterable of any Integer subtype, so a List<Integer> can be passed directly; the
     * values reach ItemList.addAllIndexes as one batch.
     */
    public final ItemListBuilder addAllIndexes(final Iterable<? extends Integer> values) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.addAllIndexes(this.instance, values);
        return this;
    }

    public final ItemListBuilder setItemAt(final int index, final Item value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Stores value as given at index; unlike addItem it takes no builder and calls no build().
        ItemList.setItemAt(this.instance, index, value);
        return this;
    }

    public final ItemListBuilder setTitle(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setTitle(this.instance, value);
        return this;
    }

    public final ItemListBuilder addAllEntries(final Iterable<? extends Entry> values) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Appends a batch of entries, the bulk form of addEntry; clearEntries empties them again.
        ItemList.addAllEntries(this.instance, values);
        return this;
    }

    public final ItemListBuilder setCreatedAt(final long value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setCreatedAt(this.instance, value);
        return this;
    }

    public final ItemListBuilder setExpiry(final long value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setExpiry(this.instance, value);
        return this;
    }

    public final long getCreatedAt() {
        // Returns whatever setCreatedAt last stored on this.instance, or the starting instance's
        // value if it was never called.
        return ((ItemList) this.instance).getCreatedAt();
    }

    public final ItemListBuilder setDescription(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setDescription(this.instance, value);
        return this;
    }

    public final ItemListBuilder setOwner(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setOwner(this.instance, value);
        return this;
    }

    public final ItemListBuilder setMaxSize(final long value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setMaxSize(this.instance, value);
        return this;
    }

    public final Entry getEntry(final int index) {
        // Indexes into the same entry list that getEntries wraps; index is passed through without
        // a check here.
        return ((ItemList) this.instance).getEntry(index);
    }

    public final ItemListBuilder setKey(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setKey(this.instance, value);
        return this;
    }

    public final ItemListBuilder setEnabled(final boolean value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setEnabled(this.instance, value);
        return this;
    }

    public final ItemListBuilder setStartTime(final long value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setStartTime(this.instance, value);
        return this;
    }

    public final ItemListBuilder setCapacity(final int value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // setCapacity, setPriority, setLimit, setOrder and setFlags take int values, while the
        // other numeric setters take long; each forwards its value unchanged.
        ItemList.setCapacity(this.instance, value);
        return this;
    }

    public final ItemListBuilder setHost(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setHost(this.instance, value);
        return this;
    }

    public final ItemListBuilder setType(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setType(this.instance, value);
        return this;
    }

    public final ItemListBuilder setPriority(final int value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setPriority(this.instance, value);
        return this;
    }

    public final ItemListBuilder addAllOptions(final Iterable<? extends Option> values) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.addAllOptions(this.instance, values);
        return this;
    }

    public final ItemListBuilder setRetryDelay(final long value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setRetryDelay(this.instance, value);
        return this;
    }

    public final ItemListBuilder setUrl(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setUrl(this.instance, value);
        return this;
    }

    public final ItemListBuilder clearEntries() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Empties the entry list; the item list filled by addItem is cleared separately by
        // clearItems.
        ItemList.clearEntries(this.instance);
        return this;
    }

    public final ItemListBuilder clearLevels() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.clearLevels(this.instance);
        return this;
    }

    public final ItemListBuilder setHandler(final HandlerBuilder builderForValue) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // build() runs now and its result is cast to Callback before being stored, so the
        // HandlerBuilder must build a Callback or a ClassCastException is thrown.
        ItemList.setHandler(this.instance, (Callback) builderForValue.build());
        return this;
    }

    public final ItemListBuilder setTag(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setTag(this.instance, value);
        return this;
    }

    public final ItemListBuilder setLimit(final int value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setLimit(this.instance, value);
        return this;
    }

    public final ItemListBuilder setOrder(final int value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setOrder(this.instance, value);
        return this;
    }

    public final ItemListBuilder clearFields() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Delegates to ItemList.clearFields; what counts as a field there is defined by ItemList,
        // not by this builder.
        ItemList.clearFields(this.instance);
        return this;
    }

    public final long getTimeout() {
        return ((ItemList) this.instance).getTimeout();
    }

    public final ItemListBuilder removeAt(final int index) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Removes one position through ItemList.removeAt, a separate helper from the one
        // removeItem uses; index is forwarded unchanged.
        ItemList.removeAt(this.instance, index);
        return this;
    }

    public final String getSource() {
        return ((ItemList) this.instance).getSource();
    }

    public final ItemListBuilder setCategory(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setCategory(this.instance, value);
        return this;
    }

    public final ItemListBuilder setRequired(final boolean value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setRequired(this.instance, value);
        return this;
    }

    public final ItemListBuilder addEntry(final EntryBuilder builderForValue) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Builds the Entry now, so the cast to Entry must hold; setItem takes the same builder
        // type but replaces a position instead of appending.
        ItemList.addEntry(this.instance, (Entry) builderForValue.build());
        return this;
    }

    public final ItemListBuilder addEmptyItem() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Appends an element created by ItemList.addEmptyItem itself; the caller passes no value.
        ItemList.addEmptyItem(this.instance);
        return this;
    }

    public final List<Entry> getEntries() {
        // Same unmodifiable wrapping as getItems: reading works, while modifying through the
        // returned list throws UnsupportedOperationException.
        return Collections.unmodifiableList(((ItemList) this.instance).getEntries());
    }

    public final int getLevel() {
        return ((ItemList) this.instance).getLevel();
    }

    public final ItemListBuilder setWeight(final long value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setWeight(this.instance, value);
        return this;
    }

    public final ItemListBuilder setPlatform(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setPlatform(this.instance, value);
        return this;
    }

    public final ItemListBuilder setDefaultCode(final long defaultCode) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setDefaultCode(this.instance, defaultCode);
        return this;
    }

    public final ItemListBuilder setVersion(final String version) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setVersion(this.instance, version);
        return this;
    }

    public final ItemListBuilder setBody(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setBody(this.instance, value);
        return this;
    }

    public final ItemListBuilder clearOptions() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.clearOptions(this.instance);
        return this;
    }

    public final ItemListBuilder setBaseUrl(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setBaseUrl(this.instance, value);
        return this;
    }

    public final ItemListBuilder setNote(final String value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setNote(this.instance, value);
        return this;
    }

    public final ItemListBuilder addItemRaw(final Item value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // Shares ItemList.addItem with addItem, but skips the build() step and the cast, so value
        // goes in as passed.
        ItemList.addItem(this.instance, value);
        return this;
    }

    public final ItemListBuilder setFlags(final int value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setFlags(this.instance, value);
        return this;
    }

    public final ItemListBuilder setLastModified(final long value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setLastModified(this.instance, value);
        return this;
    }

    public final ItemListBuilder clearAll() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // One call to ItemList.clearAll after the usual copy check; the narrower clear methods
        // above each reset a single part.
        ItemList.clearAll(this.instance);
        return this;
    }

    public final ItemListBuilder setSize(final long value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ItemList.setSize(this.instance, value);
        return this;
    }

    public final ItemListBuilder setRetryCount(final long value) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // A count stored as long, passed through without range checking like the other numeric
        // setters.
        ItemList.setRetryCount(this.instance, value);
        return this;
    }
}
