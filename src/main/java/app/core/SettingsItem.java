/*
 * An immutable pair of a title string and a drawable resource id. ProfileFragment builds these for
 * the SettingsAdapter.
 */
package app.core;

/**
 * One row of the settings list: its title and icon.
 */
public class SettingsItem {
    public final String title;
    public final int iconResource;

    public SettingsItem(String title, int iconResource) {
        this.title = title;
        this.iconResource = iconResource;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResource() {
        return iconResource;
    }
}
