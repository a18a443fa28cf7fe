package app.core;

/**
 * Base of the screens opened from the home screen.
 */
public class HomeBaseActivity extends BaseActivity {
}
