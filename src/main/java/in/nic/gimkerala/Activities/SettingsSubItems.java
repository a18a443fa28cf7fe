/*
 * Shows one settings sub-screen whose rows depend on the integer "category" extra, which defaults
 * to 100. Category 100 shows an FAQ row, a service-desk website link and a dialable toll-free
 * number. Category 101 shows contact sync and add rows. Category 103 shows an Optimize
 * Notifications row and a mute switch stored as "IS_MUTE". onCreate binds the views, reads the
 * extras and sets up the toolbar, then populateSettings builds the adapter and the click listener.
 * A tap passes the category and row position to handleSettingsAction, which starts the matching
 * screen or browser intent. Both methods switch on the same category codes, so row order in one
 * must match the indices in the other.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import app.core.SandesHomeActivity;
import app.core.AppLogger;
import app.core.PreferenceStore2;

public class SettingsSubItems extends SandesHomeActivity {

    public int category;
    public LinearLayout serviceDeskLayout;

    public TextView serviceDeskWebsite, tollFreeNumber;

    /**
     * Each URLSpan is replaced by a URLSpanNoUnderline with the same URL over the same start and
     * end, so links stay clickable but lose the underline. The range is read before removeSpan,
     * because it is gone afterward. The spannable passed in is changed in place and also returned.
     */
    public static Spannable stripUnderlineFromLinks(Spannable spn) {
        Object[] spannables = spn.getSpans(0, spn.length(), URLSpan.class);
        for(Object span: spannables) {
            int spanStart = spn.getSpanStart(span);
            int spanEnd = spn.getSpanEnd(span);
            spn.removeSpan(span);
            span = new URLSpanNoUnderline(((URLSpan) span).getURL());
            spn.setSpan(span, spanStart, spanEnd, 0);
        }
        return spn;
    }

    /**
     * The row position serves as the action index within the current category.
     */
    private void onSettingsItemClick(AdapterView parent, View view, int position, long id) {
        handleSettingsAction(this.category, position);
    }

    // categories: 100 help/FAQ, 101 account, 103 notifications
    public final void handleSettingsAction(int category, int index) {
        // Each category catches and logs its own exceptions, so a launch that fails leaves the
        // settings screen open instead of crashing it.
        switch(category) {
            case 100: {
                try {
                    switch (index) {
                        case 0:
                            // The FAQ address is the server URL from preferences plus
                            // "/android/faq". FLAG_ACTIVITY_NEW_TASK is required because the
                            // intent is started from the application context, not from an
                            // activity.
                            Intent faq = new Intent("android.intent.action.VIEW", Uri.parse(PreferenceStore2.getServerUrl(GIMApplication.getAppContext()) + "/android/faq" ));
                            faq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplication().startActivity(faq);
                            break;
                        default:
                            break;
                    }
                } catch(Exception e) {
                    AppLogger.error(e.getMessage(), e);
                }
                break;
            }
            case 101: {
                try {
                    switch (index) {
                        case 0:
                            Intent intent = new Intent(this, Setup.class);
                            // Marks this launch of Setup with INVOKED_FROM set to 2.
                            intent.putExtra("INVOKED_FROM", 2);
                            startActivity(intent);
                            break;
                        case 1: {
                            startActivity(new Intent(this, ContactListingActivity.class));
                            break;

                        }
                        default:
                            break;
                    }
                } catch(Exception e) {
                    AppLogger.error(e.getMessage(), e);
                }
                break;
            }

            case 103: {
                try {
                    switch (index) {
                        case 0:
                            Intent intent = new Intent(this, OptimizeNotifications.class);
                            intent.putExtra("INVOKED_FROM", 2);
                            startActivity(intent);
                            break;
                        default:
                            break;
                    }
                } catch(Exception e) {
                    AppLogger.error(e.getMessage(), e);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Static accessor through which the inner adapter reads the enclosing activity's category.
     */
    public static int getCategory(SettingsSubItems settingsSubItemsFragment) {
        return settingsSubItemsFragment.category;
    }

    public class SettingsItemAdapter extends ArrayAdapter<String> {
        public final Context context;
        public final String[] labels;
        public final int[] icons;

        public SettingsItemAdapter(Context context, String[] labels, int[] icons) {
            // The -1 layout resource is never used, because getView inflates its own row layouts.
            super(context, -1, labels);
            this.context = context;
            this.labels = labels;
            this.icons = icons;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            // A row gets the icon layout only when the icons array covers the position and holds a
            // nonzero id. For example, category 101 has icons at positions 0 and 1, so both use
            // the notification layout, while categories 100 and 103 pass {0}, so their single row
            // uses the help layout.
            if (icons != null && icons.length >= (position + 1) && icons[position] != 0)
                view = inflater.inflate(R.layout.list_item_notification, parent, false);
            else
                view = inflater.inflate(R.layout.list_item_help, parent, false);

            TextView titleView = (TextView) view.findViewById(R.id.label);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            titleView.setText(labels[position]);
            String title = labels[position];
            // The same test as above decides whether the icon view is shown or collapsed with
            // GONE.
            if (icons != null && icons.length >= (position + 1) && icons[position] != 0) {
                iconView.setImageResource(icons[position]);
                iconView.setVisibility(View.VISIBLE);
            }
            else {
                iconView.setVisibility(View.GONE);
            }
            titleView.setText(title);
            // Only the first row of category 103 shows the arrow, with the other marker view
            // hidden.
            if(getCategory(SettingsSubItems.this) == 103 && position == 0) {
                view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
                view.findViewById(R.id.view).setVisibility(View.GONE);
            }
            return view;
        }
    }

    public final void populateSettings() {
        // If no case matches, the adapter stays null and the list shows no rows.
        SettingsItemAdapter adapter = null;
        switch(category) {
            case 100: {
                String[] labels = {"FAQ"};
                int[] icons = {0};
                serviceDeskLayout.setVisibility(View.VISIBLE);
                // The HTML is parsed into a Spannable so its link can lose its underline.
                // LinkMovementMethod is what makes the link open when tapped.
                Spannable s = (Spannable) Html.fromHtml("<html> <a href=\"https://support.example\">https://support.example</a></b></html>");
                s = stripUnderlineFromLinks(s);
                serviceDeskWebsite.setText(s);
                serviceDeskWebsite.setMovementMethod(LinkMovementMethod.getInstance());

                TextView tv = findViewById(R.id.toll_free_number);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with the trimmed toll-free number filled in
                        // but does not place the call. If no dialer can handle it, a toast is
                        // shown instead.
                        Uri uri = Uri.parse("tel:" + tollFreeNumber.getText().toString().trim());
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(uri);
                        try {
                            startActivity(intent);
                        } catch (SecurityException | ActivityNotFoundException e) {
                            // functionality not available
                            SKToast.show(getApplicationContext(), "not functioning");
                        }
                    }
                });
                // Category 100 also hides the mute row, which only category 103 uses.
                adapter =  new SettingsItemAdapter(this, labels, icons);
                findViewById(R.id.mute_linear).setVisibility(View.GONE);
                break;
            }
            case 101: {
                int[] icons = {R.drawable.ic_sync_contacts, R.drawable.ic_add_contacts };
                String[] labels = {"Phone Book Sync", "Add Contact"};
                adapter =  new SettingsItemAdapter(this, labels, icons);
                findViewById(R.id.mute_linear).setVisibility(View.GONE);
                break;
            }
            case 103: {
                String[] labels = {"Optimize Notifications"};
                int[] icons = {0};
                adapter =  new SettingsItemAdapter(this, labels, icons);
                findViewById(R.id.mute_linear).setVisibility(View.VISIBLE);
                Switch mSwMute = (Switch) findViewById(R.id.mute);
                TextView txtvw = (TextView) findViewById(R.id.switch_text);
                txtvw.setText("Mute Notifications");
                // Every toggle is written to "IS_MUTE" immediately. Because the listener is
                // attached before setChecked, restoring the saved state fires it once and writes
                // back the same value.
                mSwMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceStore2.putBoolean("IS_MUTE", isChecked, getApplicationContext());
                    }
                });
                mSwMute.setChecked(PreferenceStore2.getBoolean("IS_MUTE", false, getApplicationContext()));
                break;
            }
            default: {
                break;
            }
        }

        ListView listView = (ListView) findViewById(R.id.settings_list);
        listView.setAdapter(adapter);
        // Clicks are routed through onSettingsItemClick, so the current category is read at tap
        // time.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            this.onSettingsItemClick(adapterView, view, position, id);
        });
    }

    public static void setupWindowStyle(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    /**
     * Closes this screen. Its View parameter is the shape needed to use it as a click handler.
     */
    public void back(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_subitems);

        serviceDeskLayout = (LinearLayout) findViewById(R.id.service_desk_layout);
        serviceDeskWebsite = (TextView) findViewById(R.id.website_service_Desk);
        tollFreeNumber = (TextView) findViewById(R.id.toll_free_number);


        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(intent);
            finishAffinity();
        }

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // A missing "category" extra falls back to 100, the help screen.
        category = intent.getIntExtra("category", 100);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setAppBar(toolbar);
        getAppBar().setDisplayHomeAsUpEnabled(true);
        getAppBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        setupWindowStyle(this);

        TextView txtvw = (TextView) toolbar.findViewById(R.id.txtTitleSH);
        txtvw.setText(title);
        // This must run after the views are bound and the category is read, because
        // populateSettings uses both.
        populateSettings();
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
