/*
 * A plain data pair of an id and a display name, both public and mutable, with no validation.
 */
package app.core;

/**
 * A country, state or district from the master lists: the id sent back to the server and the name
 * shown. The spinner's drop-down shows toString, so it is the name.
 */
public class LocationItem {

    public String id;
    public String name;

    public LocationItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
