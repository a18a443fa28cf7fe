/*
 * Mutable holder of a name and a numeric id, exposed through plain getters and setters; a new
 * instance starts with null and 0.
 */
package app.core;

public class SenderKeyEntry {

    public String entryName;

    public long entryId;


    public String getEntryName() {
        return this.entryName;
    }

    public void setEntryName(final String entryName) {
        this.entryName = entryName;
    }


    public long getEntryId() {
        return this.entryId;
    }

    public void setEntryId(final long entryId) {
        this.entryId = entryId;
    }
}
