package app.core;

import java.util.ArrayList;
import java.util.List;

public final class ItemGroup {

    public final List<Item> items;
    public final int count;
    public final boolean enabled;

    public ItemGroup(List<Item> items, int count, boolean enabled) {
        // The list is copied, so later changes to the caller's list do not affect this group.
        this.items = new ArrayList<>(items);
        this.count = count;
        this.enabled = enabled;
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemGroup))
            return false;
        ItemGroup other = (ItemGroup) o;
        // Count is left out of equality, so groups differing only by count are equal; hashCode
        // matches this.
        return this.items.equals(other.getItems()) && this.enabled == other.enabled;
    }

    public boolean hasSameItems(List<Item> items) {
        return this.items.equals(items);
    }

    @Override
    public int hashCode() {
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
