/*
 * Shows the signed-in user's profile: name, unit, designation, verified badge, email, phone,
 * contact, group and list counts, presence status and photo, all read from PreferenceStore2 and
 * UserSession. onCreate sets up the toolbar and a DialogHelper whose callback rewrites the status
 * line and then sends presence over the XMPP connection on a background thread. onResume fills
 * every field through populateProfile and registers an application-level receiver so a
 * REFRESH_UI_PROFILE broadcast refills them. onPause unregisters that receiver, so it only
 * receives between a resume and the next pause. The static refreshStatusText and reloadProfile
 * wrappers are what the anonymous callback and receiver call.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.PresenceStatus;
import in.nic.gimkerala.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.UserSession;
import app.core.AppLogger;
import com.bumptech.glide.load.model.GlideUrl;
import app.core.PreferenceStore2;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.ContactManager;
import app.core.DialogHelper;
import app.core.FeatureFlags;
import com.google.gson.Gson;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.SandesHomeActivity;

public class MyProfileActivity extends SandesHomeActivity {

    /**
     * Replaced with a new receiver on each onResume and unregistered in onPause, so it always
     * refers to the one registered for the current resumed period.
     */
    public BroadcastReceiver profileRefreshReceiver;
    /**
     * Shows the status-change dialog; its callback is set once in onCreate.
     */
    public DialogHelper dialogHelper;
    /**
     * Holds the support FragmentManager that editStus passes to dialogHelper.show, not a dialog
     * itself.
     */
    public FragmentManager statusDialog;

    /**
     * STATUS_MESSAGE holds either the default "Available" or a Gson-serialized PresenceStatus. The
     * default, compared ignoring case, yields a new PresenceStatus and its default text; any other
     * value is parsed as JSON, and a value that is not valid PresenceStatus JSON makes fromJson
     * throw.
     */
    public final void updateStatusText() {
        String stsll = PreferenceStore2.getString("STATUS_MESSAGE",
                "Available", getApplicationContext());

        PresenceStatus cStatus;
        Gson serializer = new Gson();
        if (stsll.equalsIgnoreCase("Available")) {
            cStatus = new PresenceStatus();
        } else {
            cStatus = serializer.fromJson(stsll, PresenceStatus.class);
        }
        TextView txt_status = (TextView) findViewById(R.id.txt_status);
        txt_status.setText(cStatus.getStatusText());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters from the application context, the same context used to register in onResume;
        // the two calls must stay paired.
        getApplication().unregisterReceiver(profileRefreshReceiver);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up action behaves exactly like Back here.
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        // Without the LOGGED_IN flag the user is sent to WelcomeActivity1 and every activity of
        // this task with the same affinity is finished.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Title and subtitle are set empty, so enabling title display below shows no text on the
        // toolbar.
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The same gradient drawable is used for the action bar here and for the window background
        // in applyTransparentStatusBar.
        int color = R.drawable.gradient_blue_appbar;
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(color));

        applyTransparentStatusBar(this);

        dialogHelper = new DialogHelper();
        statusDialog = getSupportFragmentManager();

        // After the dialog reports an action, the status line is re-read from preferences on the
        // UI thread, and presence is sent from a new thread so the network call stays off the main
        // thread.
        dialogHelper.setCallback(new DialogHelper.Callback() {
            @Override
            public void onAction() {
                refreshStatusText(MyProfileActivity.this);
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                GIMXMPPConnection.getInstance(getApplicationContext()).sendPresence();
                            }
                        }
                ).start();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(v);
            }
        });
        // The row is only ever hidden here; when feature 34 is enabled it keeps the visibility
        // given by the layout.
        if (!FeatureFlags.isEnabled(34)) {
            findViewById(R.id.layout_edit_profile).setVisibility(View.GONE);
        }
    }

    /**
     * Static entry point used by the dialog callback set in onCreate.
     */
    public static void refreshStatusText(MyProfileActivity myProfileActivity) {
        myProfileActivity.updateStatusText();
    }

    /**
     * Below Lollipop the window is left unchanged. It touches only the given activity's window and
     * resources, so any activity can call it.
     */
    public static void applyTransparentStatusBar(Activity activity) {
        // Check if the current version of Android supports transparent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set the status bar as transparent
            Window window = activity.getWindow();

            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);

            // This flag lets the window draw its own system bar backgrounds; without it the status
            // and navigation bar colors set below have no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));

            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));

            // With the status bar transparent, this gradient background shows through behind it.
            window.setBackgroundDrawable(background);
        }
    }

    public void editProfile(View view) {
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    /**
     * Opens PkDetails with the current user id under the extra key "i".
     */
    public void showPubk(View view) {
        Intent mIntent = new Intent(getApplicationContext(), PkDetails.class);
        Bundle bundle = new Bundle();
        bundle.putString("i", UserSession.getUserId());
        mIntent.putExtras(bundle);
        startActivity(mIntent);
    }

    /**
     * Fills every profile field from preferences and UserSession. It runs on each resume and on each
     * refresh broadcast, so every branch sets visibility both ways rather than relying on layout
     * defaults.
     */
    public final void populateProfile() {
        // Every string key defaults to "", so a missing photo, unit or account status behaves as
        // empty, which shows the placeholder image and the unverified layout.
        String covrPht = PreferenceStore2.getString("GIM_PROFILE_COVER", "", getApplicationContext());
        String profPht = PreferenceStore2.getString("GIM_PROFILE_PHOTO", "", getApplicationContext());
        String acntSts = PreferenceStore2.getString("GIM_PROFILE_ACCOUNT_STATUS", "", getApplicationContext());
        String unitName = PreferenceStore2.getString("GIM_PROFILE_UNIT", "", getApplicationContext());
        boolean isAadhaarLinked = PreferenceStore2.getBoolean("GIM_PROFILE_AADHAAR_LINKED", false, getApplicationContext());
        TextView link_aadhaar = findViewById(R.id.link_aadhaar);
        // The click listener is attached only in the unlinked branch and re-reads the flag when
        // tapped, so if linking completes after the row was drawn, a tap no longer opens
        // AadhaarActivity.
        if (isAadhaarLinked) {
            link_aadhaar.setText("Aadhaar Linked");
            link_aadhaar.setTextColor(getResources().getColor(R.color.gray));
        } else {
            link_aadhaar.setText("Link Aadhaar");
            link_aadhaar.setTextColor(getResources().getColor(R.color.blue));
            View linear_layout = findViewById(R.id.layout_link_aadhaar);
            linear_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!PreferenceStore2.getBoolean("GIM_PROFILE_AADHAAR_LINKED", false, getApplicationContext())){
                        Intent intent = new Intent(getApplicationContext(), AadhaarActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        // An email that is null or empty leaves the email row and view1 as they already are.
        if (UserSession.getEmail() != null && !UserSession.getEmail().equals("")) {
            findViewById(R.id.view1).setVisibility(View.VISIBLE);
            LinearLayout email = findViewById(R.id.email);
            email.setVisibility(View.VISIBLE);
            TextView txt_email = findViewById(R.id.txt_email);
            txt_email.setText(UserSession.getEmail());
        }

        TextView txt_name = (TextView) findViewById(R.id.txt_name);
        txt_name.setText(UserSession.getName());
        TextView txt_unit = (TextView) findViewById(R.id.txt_unit);
        txt_unit.setText(unitName);

        TextView txt_designaton = (TextView) findViewById(R.id.txt_designaton);
        txt_designaton.setText(UserSession.getDesignation());

        // Only account status "V", in any case, shows the verified badge with unit, its label and
        // designation; any other value, including the empty default, hides all four views.
        if (acntSts != null && acntSts.equalsIgnoreCase("V")) {
            findViewById(R.id.imVerified).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_unit).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_unit_label).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_designaton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imVerified).setVisibility(View.GONE);
            findViewById(R.id.txt_unit).setVisibility(View.GONE);
            findViewById(R.id.txt_unit_label).setVisibility(View.GONE);
            findViewById(R.id.txt_designaton).setVisibility(View.GONE);
        }

        // The contact row is shown only when a mobile number is stored.
        if (UserSession.getPhoneNumber().isEmpty()) {
            findViewById(R.id.layout_contact).setVisibility(View.GONE);
        } else {
            TextView txt_mobile = (TextView) findViewById(R.id.txt_mobile);
            txt_mobile.setText(UserSession.getPhoneNumber());
            findViewById(R.id.layout_contact).setVisibility(View.VISIBLE);
        }

        TextView ct1 = (TextView) findViewById(R.id.count_contact_no1);
        TextView ct2 = (TextView) findViewById(R.id.count_group_no);
        TextView ct3 = (TextView) findViewById(R.id.count_list_no);

        // Each count of zero or less is shown as "-", for example 0 groups shows "-" while 3
        // contacts shows "3". Any exception is logged and leaves the three views with whatever
        // text they held when it was thrown.
        try {
            ContactManager contactManager = new ContactManager(getApplicationContext());
            int ctt1 = contactManager.getActiveContactCount();
            int ctt2 = contactManager.getActiveGroupCount();
            int ctt3 = contactManager.getActiveListCount();

            ct1.setText(ctt1 + "");
            ct2.setText(ctt2 + "");
            ct3.setText(ctt3 + "");

            if (ctt1 < 1) {
                ct1.setText("-");
            }
            if (ctt2 < 1) {
                ct2.setText("-");
            }
            if (ctt3 < 1) {
                ct3.setText("-");
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }

        // The status line is refreshed on every populateProfile, so a refresh broadcast also
        // updates it.
        updateStatusText();

        RequestBuilder<Drawable> requestBuilder;

        // A stored photo value P is loaded as P + "/original" with a bearer Authorization header
        // built from the current access token, then center-cropped with 20 pixel rounded corners.
        // A blank value after trimming loads the blues drawable instead.
        if (!profPht.trim().isEmpty()) {
            GlideUrl rurl = new GlideUrl(profPht + "/original", new LazyHeaders.Builder().addHeader("Authorization", "Bearer " + UserSession.getAccessToken()).build());
            BaseRequestOptions<RequestOptions> options = new RequestOptions();
            options.placeholder(R.drawable.user);
            options.error(R.drawable.user);
            options.fallback(R.drawable.user);
            requestBuilder = Glide.with(GIMApplication.getAppContext()).load(rurl).apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)));
        } else {
            requestBuilder = Glide.with(getApplicationContext()).load(R.drawable.blues);
        }

        // Both branches end in the same ImageView, so the view is reassigned on every call.
        requestBuilder.into((ImageView) findViewById(R.id.img_photo));

    }

    /**
     * Static entry point called by the refresh receiver registered in onResume.
     */
    public static void reloadProfile(MyProfileActivity myProfileActivity) {
        myProfileActivity.populateProfile();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so values changed in preferences while this screen was paused show
        // up on return.
        populateProfile();

        TextView version = (TextView) findViewById(R.id.version);
        TextView version1 = (TextView) findViewById(R.id.version_no);
        TextView version2 = (TextView) findViewById(R.id.build_no);
        version.setText("Version: 2.2.8");
        // The build date is a fixed epoch-millisecond constant, printed as day-month-year with the
        // device locale.
        version2.setText("Build Date : " + new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(1645524802678L)));

        profileRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the REFRESH_UI_PROFILE action is registered in the filter below, and only
                // it triggers a reload.
                switch (intent.getAction()) {
                    case "in.nic.gimkerala.gimpack.REFRESH_UI_PROFILE":
                        reloadProfile(MyProfileActivity.this);
                        break;
                }
            }
        };

        IntentFilter profileRefreshFilters = new IntentFilter();
        profileRefreshFilters.addAction("in.nic.gimkerala.gimpack.REFRESH_UI_PROFILE");

        // Passing a broadcast permission means only senders holding GIMPERMISSION are delivered to
        // this receiver.
        getApplication().registerReceiver(profileRefreshReceiver, profileRefreshFilters,
                "in.nic.gimkerala.GIMPERMISSION", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true for home stops AppCompat from going on to onSupportNavigateUp for the
        // toolbar's up arrow. REORDER_TO_FRONT brings an existing MainActivity forward instead of
        // creating another, and this screen then finishes.
        switch (id) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Also serves as the click handler set on the back view in onCreate.
     */
    public void back(View v) {
        finish();
    }

    /**
     * Shows the dialog under the tag "ChangeStatus"; the callback set in onCreate then updates the
     * status line and sends presence.
     */
    public void editStus(View view) {
        dialogHelper.show(statusDialog, "ChangeStatus");
    }

    @Override
    public void forceLogout() {
        super.forceLogout();
    }
}
