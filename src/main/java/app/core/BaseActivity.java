/*
 * Activity base made up of alias methods. Four set a toolbar as the support action bar, five
 * return that action bar, four return the activity itself, and four return its support fragment
 * manager.
 */
package app.core;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's screens: the toolbar becomes the action bar, and dialogs and fragments are
 * hosted by this activity and its support fragment manager.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * All four setters do the same thing, and each later call replaces the earlier toolbar as the
     * action bar.
     */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public void setSupportToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public void setAppBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * Returns null until a toolbar is set when the theme supplies no action bar, so callers check
     * before use; all five getters behave alike.
     */
    public ActionBar getActionBarHelper() {
        return getSupportActionBar();
    }

    public ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }

    public ActionBar getSupportBar() {
        return getSupportActionBar();
    }

    public ActionBar getAppBar() {
        return getSupportActionBar();
    }

    public ActionBar getTitleBar() {
        return getSupportActionBar();
    }

    /**
     * Returns this same activity, as do the other three context getters.
     */
    public FragmentActivity getHostContext() {
        return this;
    }

    public FragmentActivity getDialogContext() {
        return this;
    }

    public FragmentActivity getActivityContext() {
        return this;
    }

    public FragmentActivity getContextForDialog() {
        return this;
    }

    /**
     * This is the androidx support fragment manager, not the framework one, so fragments shown
     * through it must be androidx fragments.
     */
    public FragmentManager getHostFragmentManager() {
        return getSupportFragmentManager();
    }

    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    public FragmentManager fragmentHelper() {
        return getSupportFragmentManager();
    }

    public FragmentManager getFragmentHost() {
        return getSupportFragmentManager();
    }
}
