/*
 * Joins the support-library menu interface and the platform SubMenu into one type and adds no
 * members of its own.
 */
package app.core;

import androidx.core.internal.view.SupportMenu;
import android.view.SubMenu;

public interface ExtendedSubMenu extends SupportMenu, SubMenu
{
}
