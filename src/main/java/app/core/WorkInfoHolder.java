/*
 * Mutable pair of a name and an androidx.work Data payload.
 */
package app.core;

public class WorkInfoHolder {
    public androidx.work.Data data;
    public String name;
}
