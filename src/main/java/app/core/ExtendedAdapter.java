package app.core;

/**
 * Adds nothing to BaseAdapter.
 */
public class ExtendedAdapter extends BaseAdapter {

}
