package app.core;

import android.view.SubMenu;

/**
 * Joins MenuItemHolder with the Android SubMenu contract in one type.
 */
public interface ExtendedSubMenu extends MenuItemHolder, SubMenu
{
}
