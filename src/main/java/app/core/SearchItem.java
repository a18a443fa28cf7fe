/*
 * Holds one search text, fixed at construction.
 */
package app.core;

public class SearchItem {
    public final String text;

    public SearchItem(String text) {
        this.text = text;
    }
}
