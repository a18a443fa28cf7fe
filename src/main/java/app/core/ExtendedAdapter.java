/*
 * Abstract Android BaseAdapter that adds no members; subclasses supply everything.
 */
package app.core;

public abstract class ExtendedAdapter extends android.widget.BaseAdapter {

}
