/*
 * Mutable holder of an id and a name, plus a selected flag that starts false. toString returns the
 * name, so adapters that render items through toString, such as ArrayAdapter, show it.
 */
package app.core;

/**
 * One ministry category from "master-ministry-categories": its id, its name and whether it is the
 * category stored in the profile.
 */
public class CategoryItem {

    public String id;
    public String name;
    public boolean selected = false;

    public CategoryItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return name;
    }
}
