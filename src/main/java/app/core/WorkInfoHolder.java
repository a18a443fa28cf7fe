package app.core;

/**
 * Mutable pair of a name and its data. Both fields stay null until set.
 */
public class WorkInfoHolder {
    public androidx.work.do_ data;
    public String name;
}
