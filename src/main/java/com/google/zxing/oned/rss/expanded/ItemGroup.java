/*
 * Groups a copied list of ExpandedPair items with a count and an enabled flag. Equality and
 * hashing use only the items and the flag, so groups that differ only in count are equal.
 */
package com.google.zxing.oned.rss.expanded;

import java.util.ArrayList;
import java.util.List;

public final class ItemGroup {

    public final List<ExpandedPair> items;
    public final int count;
    public final boolean enabled;

    public ItemGroup(List<ExpandedPair> items, int count, boolean enabled) {
        // The list is copied, so later changes to the caller's list do not alter this group.
        this.items = new ArrayList<>(items);
        this.count = count;
        this.enabled = enabled;
    }

    public List<ExpandedPair> getItems() {
        return items;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemGroup))
            return false;
        ItemGroup other = (ItemGroup) o;
        // count is left out of the comparison, for example groups with counts 1 and 3 but the same
        // items and flag are equal.
        return this.items.equals(other.getItems()) && this.enabled == other.enabled;
    }

    /**
     * Compares items only, ignoring the enabled flag.
     */
    public boolean hasSameItems(List<ExpandedPair> items) {
        return this.items.equals(items);
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, so equal groups get equal hashes.
        return this.items.hashCode() ^ Boolean.valueOf(this.enabled).hashCode();
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "{ " + items + " }";
    }
}
