/*
 * Runs the app's home screen: a tabbed pager whose pages the refresh methods look up at indices 0
 * to 3 (chats, contacts, groups, profile), plus a toolbar menu, an optional biometric or
 * device-credential gate and a recurring battery-optimization hint. onCreate styles the toolbar,
 * builds the tabs through setupTabs, starts background contact sync and key migration, and ends
 * with setupBiometricLock. onResume refreshes the visible pages and the unread badge and registers
 * a broadcast receiver, which onPause unregisters, so the two callbacks must stay paired. The
 * receiver and the page-change listener feed into the refresh*Tab methods, which reload a page's
 * fragment only when it is attached. Conference and call pickers report back through
 * onActivityResult, which starts the call screens.
 */
package in.nic.gimkerala.Activities;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.GIMViewPager;
import in.nic.gimkerala.Gim.Services.GimMessageService;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.R;
import in.nic.gimkerala._gimsweb.WebRunningActivity;
import in.nic.gimkerala.webrtc.CallActivity;
import in.nic.gimkerala.webrtc.CallActivitySfu;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;

import app.core.AppLogger;
import app.core.ApkUpdater;
import app.core.AppInfo;
import app.core.ChatPagerAdapter;
import app.core.ChatsFragment;
import app.core.ContactSync;
import app.core.ContactsFragment;
import app.core.FeatureFlags;
import com.google.gson.Gson;
import app.core.FmtKeyManager;
import app.core.GroupsFragment;
import app.core.MessageStore;
import app.core.MessageStore2;
import app.core.NotificationHelper;
import androidx.core.content.ContextCompat;
import app.core.PopupDialog;
import app.core.PreferenceStore2;
import app.core.ProfileFragment;
import app.core.SandesHomeActivity;
import android.view.ContextThemeWrapper;
import app.core.UserSession;
import app.core.ContactManager;

public class MainActivity extends SandesHomeActivity implements ChatsFragment.ChatsListener, GroupsFragment.OnFragmentInteractionListener,
        ContactsFragment.ContactsListener, ProfileFragment.ProfileListener {

    /**
     * Becomes the support action bar in onCreate; its title and subtitle are blanked so only the
     * custom app bar styling shows.
     */
    public Toolbar toolbar;
    /**
     * Assigned in setupTabs and looked up again in onCreate (the same view). The refresh methods
     * null-check it because the receiver can call them from worker threads.
     */
    public GIMViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Created in setupTabs. updateUnreadBadge writes through it without a null check, so setupTabs
     * must run before any badge update.
     */
    public ChatPagerAdapter pagerAdapter;
    /**
     * The prompt fields are set only when the screen lock preference is on; otherwise they stay
     * null.
     */
    public BiometricPrompt.PromptInfo promptInfo;
    public BiometricPrompt biometricPrompt;
    public Executor biometricExecutor;
    /**
     * A new receiver is built on every onResume and unregistered from the application in onPause,
     * so at most one is registered at a time.
     */
    public BroadcastReceiver receiver;
    /**
     * Cached copy of the persisted DATE_OPTIMIZATION_COUNT, which counts launches that fall at
     * least a whole day after the previous launch.
     */
    public int optimizationCount;
    public PopupDialog popupDialog;
    /**
     * Loaded from IS_MUTE in onResume; onCreateOptionsMenu reads it to choose the mute item's
     * title.
     */
    public boolean muted = false;
    /**
     * The last page selected in the pager. setupTabs opens on it, and the receiver returns to it
     * after reloading chats.
     */
    public int currentTab = 0;


    /**
     * Empty: pointer capture changes are ignored.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Positive-button handler of the update dialog; ApkUpdater receives this activity to open the
     * download.
     */
    private void onUpdateConfirmed(DialogInterface d1, int w1) {
        ApkUpdater.launchUrl(this);
    }

    /**
     * Negative-button handler: it only dismisses the dialog and records nothing, so the alert menu
     * item keeps showing while the installed version is not the latest.
     */
    public static void onSkipClicked(DialogInterface d1, int w1) {
        d1.dismiss();
    }

    /**
     * Paints the app bar gradient as the window background with a transparent status bar, so the
     * gradient shows behind it. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the bar colours
     * to take effect. Does nothing below API 21, where setStatusBarColor does not exist. It is
     * static and takes any Activity.
     */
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
     * Prompts only when the isScreenLock preference is 1 and activeFlag is false. A successful
     * unlock sets activeFlag, so later calls do nothing while the flag stays true. onCreate calls
     * this last.
     */
    public void setupBiometricLock() {

        int is_lock = PreferenceStore2.getInt("isScreenLock", 0, getApplicationContext());

        if (is_lock == 1 && !activeFlag) {

            // The main executor makes the callbacks run on the UI thread, so they can call finish
            // and show toasts directly.
            biometricExecutor = ContextCompat.getMainExecutor(this);
            biometricPrompt = new BiometricPrompt(MainActivity.this,
                    biometricExecutor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode,
                                  @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Any error closes the screen, so the content cannot be reached by
                    // dismissing it; errors other than a user cancel also show a toast. Without a
                    // screen lock or biometric hardware the prompt can never succeed, so the
                    // screen stays open and the lock can still be turned off in App Settings.
                    if (errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL
                            || errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS
                            || errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT) {
                        Toast.makeText(getApplicationContext(),
                                "Authentication error: " + errString, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                        Toast.makeText(getApplicationContext(),
                                "Authentication error: " + errString, Toast.LENGTH_SHORT)
                                .show();
                    }
                    finish();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // Marks the session as unlocked, which makes later setupBiometricLock calls
                    // skip the prompt.
                    activeFlag = Boolean.TRUE;
                }

                @Override
                public void onAuthenticationFailed() {
                    // A failed attempt, such as an unrecognised fingerprint, leaves the prompt
                    // open for another try; nothing else happens.
                    super.onAuthenticationFailed();
                }
            });

            // BIOMETRIC_WEAK | DEVICE_CREDENTIAL lets the user fall back to the device PIN,
            // pattern or password. No negative button is set, which the library requires when
            // DEVICE_CREDENTIAL is allowed.
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getResources().getString(R.string.biometric_txt))
                    .setSubtitle(getResources().getString(R.string.biometric_unlock_sandes))
                     .setAllowedAuthenticators(BIOMETRIC_WEAK | DEVICE_CREDENTIAL)
                    .build();

            biometricPrompt.authenticate(promptInfo);

        }


    }


    /**
     * On API 26+, shows an indefinite snackbar when PowerManager reports that the app is not
     * exempt from battery optimization. The hint is suppressed only when both preference flags
     * read here are true. It is reached from checkOptimizationDate and updateOptimizationCount
     * during onCreate.
     */
    public void checkBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            boolean deny_optimization = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("denied_battery_optimization_request", false);

            boolean optimization_popup_status = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("user_has_gone_through_battery_optimizations", false);
            new StringBuilder().append(deny_optimization).append(",").append(optimization_popup_status);

            if ((!deny_optimization || !optimization_popup_status) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

                if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {

                    // The snackbar is anchored on tabLayout, so tabLayout must be found before
                    // this runs; onCreate looks it up before calling checkOptimizationDate.
                    Snackbar snackbar = Snackbar.make(tabLayout, "Disable battery optimization from mobile settings to avoid delay in message delivery", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (snackbar != null) {
                                try {


                                    // commit writes the flag synchronously, so it is stored before
                                    // the settings guide screen starts.
                                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                                            edit().putBoolean("user_has_gone_through_battery_optimizations", true).commit();

                                    Intent ints = new Intent(MainActivity.this, OptimizeNotifications.class);
                                    startActivity(ints);

                                }catch(Exception ex){
                                    // A failure to store the flag or start the screen is logged,
                                    // and the snackbar is still dismissed.
                                    AppLogger.log(ex.getMessage(), ex);
                                }
                                snackbar.dismiss();

                            }
                        }
                    });
                    snackbar.show();


                }


            }
        }
    }


    /**
     * All the refresh*Tab methods share one pattern: ask the adapter for the fragment at a fixed
     * page index, and reload it only if it is attached and of the expected type. A call made
     * before the tabs exist, or before that page's fragment is added, therefore does nothing. This
     * one targets the profile page at index 3.
     */
    public void refreshProfileTab() {

        if (viewPager != null) {
            ChatPagerAdapter ch = (ChatPagerAdapter) viewPager.getAdapter();
            if (ch != null) {

                Fragment fragment = (Fragment) ch.instantiateItem(viewPager, 3);
                if (fragment != null) {
                    if (fragment.isAdded())
                        if (fragment instanceof ProfileFragment) {
                            ProfileFragment fm = (ProfileFragment) fragment;
                            fm.reloadProfile();
                        }
                }
            }
        }

    }

    /**
     * Reads the unread count from MessageStore2 on the calling thread (the receiver calls this
     * from worker threads) and posts the badge text to the UI thread. Examples: 150 shows "99+", 7
     * shows "7", and 0 or less shows an empty badge. If viewPager is null, the badge is cleared.
     */
    public void updateUnreadBadge() {
        final int unread;
        MessageStore2 ms = new MessageStore2(getApplicationContext());
        unread = ms.getUnreadCount();

        if (unread <= 0) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pagerAdapter.setBadgeText("");
                }
            });

        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewPager != null) {
                    if (unread >= 100) {
                        pagerAdapter.setBadgeText("99+");
                        return;
                    } else if (unread > 0) {
                        pagerAdapter.setBadgeText("" + unread);
                        return;
                    }
                }
                pagerAdapter.setBadgeText("");
            }
        });

    }


    /**
     * Handles picker results: 399 starts a one-to-one video call in CallActivity, 400 a group
     * video call and 401 a group audio call, both in CallActivitySfu. Each needs RESULT_OK and a
     * non-empty EXTRA_CONTACT_JID; data is read only after RESULT_OK is confirmed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;

        if (resultCode == Activity.RESULT_OK && requestCode == 399) {
            String from = data.getStringExtra("EXTRA_CONTACT_JID");

            if (from != null && !from.isEmpty()) {
                intent = new Intent(getApplicationContext(), CallActivity.class);
                intent.putExtra("b_call_initiator", true);
                intent.putExtra("b_call_type_video", true);
                intent.putExtra("b_from", from);

                // The caller's name and designation come from UserSession, and photo is left
                // empty. Gson turns the map into a JSON object string, which travels as the
                // b_call_attributes extra.
                HashMap<String, String> attributes = new HashMap<>();
                attributes.put("name", UserSession.getName());
                attributes.put("designation", UserSession.getDesignation());
                attributes.put("photo", "");

                Gson cs = new Gson();
                String serializedCallAttributes = cs.toJson(attributes);
                intent.putExtra("b_call_attributes", serializedCallAttributes);
                startActivity(intent);
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == 400) {

            String from = data.getStringExtra("EXTRA_CONTACT_JID");
            if (from != null && !from.isEmpty()) {
                intent = new Intent(getApplicationContext(), CallActivitySfu.class);
                intent.putExtra("b_call_initiator", true);
                intent.putExtra("b_call_type_video", true);
                intent.putExtra("b_from", from);
                // b_call_type_group marks the call as a group call for the call screen.
                intent.putExtra("b_call_type_group", true);

                HashMap<String, String> attributes = new HashMap<>();
                attributes.put("name", UserSession.getName());
                attributes.put("designation", UserSession.getDesignation());
                attributes.put("photo", "");

                Gson cs = new Gson();
                String serializedCallAttributes = cs.toJson(attributes);
                intent.putExtra("b_call_attributes", serializedCallAttributes);
                startActivity(intent);
            }

        }  else if (resultCode == Activity.RESULT_OK && requestCode == 401) {

            String from = data.getStringExtra("EXTRA_CONTACT_JID");
            if (from != null && !from.isEmpty()) {
                intent = new Intent(getApplicationContext(), CallActivitySfu.class);
                intent.putExtra("b_call_initiator", true);
                // Same as the group video case, but with video off, so the group call is audio
                // only.
                intent.putExtra("b_call_type_video", false);
                intent.putExtra("b_from", from);
                intent.putExtra("b_call_type_group", true);

                HashMap<String, String> attributes = new HashMap<>();
                attributes.put("name", UserSession.getName());
                attributes.put("designation", UserSession.getDesignation());
                attributes.put("photo", "");

                Gson cs = new Gson();
                String serializedCallAttributes = cs.toJson(attributes);
                intent.putExtra("b_call_attributes", serializedCallAttributes);
                startActivity(intent);
            }

        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // A profile status of "D" shows PopupDialog before the layout is set; any other value,
        // including the default "N", skips it.
        if (PreferenceStore2.getString("GIM_PROFILE_ACTIVE", "N", GIMApplication.getAppContext()).equals("D")) {
            popupDialog = new PopupDialog();
            popupDialog.show(getSupportFragmentManager(), "PopupFragment");
        }


        setContentView(R.layout.activity_main);

        // tabLayout must be assigned before checkOptimizationDate, because the battery snackbar
        // anchors on it.
        tabLayout = findViewById(R.id.tabs);

        // A stored date that cannot be parsed is ignored; on that launch neither the hint nor the
        // stored date changes.
        try {
            checkOptimizationDate();
        } catch (ParseException e) {

        }


        // On API 26+ (except on one device model matched by name), a STOP action is sent to
        // GimMessageService through startForegroundService whenever GIMApplication says the
        // service should not keep running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Build.MODEL.contains("Moto G (5) Plus")) {

            if (!GIMApplication.keepServiceRunning()) {
                Intent startServiceIntent = new Intent(getApplicationContext(), GimMessageService.class);
                startServiceIntent.setAction("STOP");
                getApplicationContext().startForegroundService(startServiceIntent);
            }

        }

        // Users who are not logged in are sent to the welcome screen, and finishAffinity closes
        // this task's activities.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            Intent welcome = new Intent(this, WelcomeActivity1.class);
            startActivity(welcome);
            finishAffinity();
        }


        TextView textView_cc = (TextView) findViewById(R.id.count_contact_no1);
        TextView textView_cg = (TextView) findViewById(R.id.count_group_no);
        TextView textView_cl = (TextView) findViewById(R.id.count_list_no);

        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("");

        toolbar.setSubtitle("");
        setSupportActionBar(toolbar);

        // The toolbar gets a custom overflow icon and the same gradient that setupWindowStyle
        // applies to the window.
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.more_icon));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        setupWindowStyle(this);

        // Tabs are built before the background work starts and before the lock prompt, so the
        // pager and adapter exist for any refresh.
        setupTabs(false);
        // Phonebook sync runs on a worker thread only on API 23+, when the SHOW_PHONE_CONTACT
        // preference is on and READ_CONTACTS is already granted; the permission is never requested
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PreferenceStore2.getBoolean("SHOW_PHONE_CONTACT", false, GIMApplication.getAppContext())) {
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new ContactSync(GIMApplication.getAppContext()).syncPhonebookContacts();
                        }
                    })).start();

                }
            }
        }

        viewPager = findViewById(R.id.tab_viewpager);

        // Key migration runs on a worker thread on every launch while FMT_V2_MIGRATED is false.
        if (!Boolean.valueOf(PreferenceStore2.getBoolean("FMT_V2_MIGRATED", false, GIMApplication.getAppContext()))) {
            new Thread() {
                @Override
                public void run() {
                    FmtKeyManager fmtKeyManager = new FmtKeyManager();
                    fmtKeyManager.migrateKeys();
                }
            }.start();
        }

        // Runs after the UI is built, so the prompt appears over the home screen; an error closes
        // the activity.
        setupBiometricLock();

    }


    /**
     * Two menu resources exist, chosen by the MessageStore unread count (the badge uses
     * MessageStore2). Items are then retitled or hidden: mute follows the muted field, alerts
     * shows only when the installed version is not the latest, and invite, web and SFU conference
     * are hidden when their feature flags are off. Invite is also hidden unless the account status
     * is "V". Returning true displays the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if (new MessageStore(getApplicationContext()).getUnreadCount() > 0) {
            getMenuInflater().inflate(R.menu.main_notify, menu);
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
        }

        if (muted){
            if (menu.findItem(R.id.mute) != null)
                menu.findItem(R.id.mute).setTitle("Un Mute");
        }else {
            if (menu.findItem(R.id.mute) != null)
                menu.findItem(R.id.mute).setTitle("Mute Notification Sound");
        }

        // The stored latest version defaults to an empty string; AppInfo.isLatestVersion decides
        // whether that counts as up to date.
        String LatestVersionAvailable = PreferenceStore2.getString("LATEST_APK_VERSION_AVAILABLE", "",
                getApplicationContext());

        if (!AppInfo.isLatestVersion(getApplicationContext(), LatestVersionAvailable)) {
            if (menu.findItem(R.id.alerts) != null)
                menu.findItem(R.id.alerts).setVisible(true);
        } else {
            if (menu.findItem(R.id.alerts) != null)
                menu.findItem(R.id.alerts).setVisible(false);
        }

        if (!PreferenceStore2.getString("GIM_PROFILE_ACCOUNT_STATUS", "U",
                GIMApplication.getAppContext()).equals("V")) {
            menu.findItem(R.id.invite_contacts).setVisible(false);
        }


        if (!FeatureFlags.isEnabled(14))
            menu.findItem(R.id.invite_contacts).setVisible(false);
        if (!FeatureFlags.isEnabled(27))
            menu.findItem(R.id.gims_web).setVisible(false);
        if (!FeatureFlags.isEnabled(39))
            menu.findItem(R.id.create_conference_sfu).setVisible(false);

        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        Intent intent;
        int id = item.getItemId();

        if (id == R.id.alerts) {

            // The fuller message, with version name and release date, is used only when both are
            // stored; otherwise the generic message with the download URL is shown.
            String LatestVersionAvailable = PreferenceStore2.getString("LATEST_APK_VERSION_NAME", "",
                    getApplicationContext());

            String LatestVersionReleaseDate = PreferenceStore2.getString("LATEST_APK_VERSION_RELEASE_DATE", "",
                    getApplicationContext());

            String message = "A new version  of Sandes is available. Please update to the latest version. If you have any problem in downloading here, please visit  " +
                    PreferenceStore2.getDownloadUrl(getApplicationContext()) + " to download latest APK.";

            if (!LatestVersionAvailable.isEmpty() && !LatestVersionReleaseDate.isEmpty()) {
                message = "A new version  of Sandes " + LatestVersionAvailable + " dated " + LatestVersionReleaseDate +
                        " is available. Please update to the latest version. If you have any problem in downloading here, please visit  " +
                        PreferenceStore2.getDownloadUrl(getApplicationContext()) + " to download latest APK.";
            }

            // Linkify turns the download URL in the message into a clickable span.
            SpannableString s = new SpannableString(message);
            Linkify.addLinks(s, Linkify.ALL);

            final MainActivity activity = this;
            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                    .setTitle("Sandes Update")
                    .setMessage(s)
                    .setPositiveButton("UPDATE", (d, w) -> activity.onUpdateConfirmed(d, w))
                    .setNegativeButton("SKIP", (d1, i) -> onSkipClicked(d1, i))
                    .create();

            // The dialog cannot be dismissed by tapping outside; one of its buttons must be used.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        } else if (id == R.id.bot) {
            intent = new Intent(MainActivity.this, ChatUI.class);
            // Opens a chat with a fixed contact whose JID is stored Base64-encoded; flag 2 is
            // Base64.NO_WRAP.
            intent.putExtra("EXTRA_CONTACT_JID", new String(Base64.decode("Y2JvdC1uaWMuaW5AZ2lta2VyYWxhLm5pYy5pbg==", 2)));
            startActivity(intent);
        } else if (id == R.id.pin) {
            intent = new Intent(MainActivity.this, PinnedMessages.class);
            startActivity(intent);


        } else if (id == R.id.help) {
            // SettingsSubItems gets its title and category from the extras.
            intent = new Intent(MainActivity.this, SettingsSubItems.class);
            intent.putExtra("title", "Help");
            intent.putExtra("category", 100);
            startActivity(intent);
        } else if (id == R.id.search) {
            intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else if (id == R.id.custom_broadcast) {
            // GIMBroadcastMessage serves broadcast, group creation and conference picking; the
            // TARGET extra selects the mode.
            intent = new Intent(getApplicationContext(), GIMBroadcastMessage.class);
            intent.putExtra("TARGET", "BROADCAST");
            startActivity(intent);

        }  else if (id == R.id.create_group) {
            intent = new Intent(getApplicationContext(), GIMBroadcastMessage.class);
            intent.putExtra("TARGET", "GROUP");
            startActivity(intent);
        } else if (id == R.id.create_conference_sfu) {
            // FOR_RESULT mode returns the chosen JID with request code 400, which onActivityResult
            // turns into a group video call.
            intent = new Intent(getApplicationContext(), GIMBroadcastMessage.class);
            intent.putExtra("TARGET", "FOR_RESULT");
            startActivityForResult(intent, 400);
        } else if (id == R.id.gims_web) {

            // WEB_WS_AVAILABLE decides between opening the running web session screen and showing
            // the web sheet.
            boolean isWebAvailable = PreferenceStore2.getBoolean(
                    "WEB_WS_AVAILABLE", false, getApplicationContext());

            if (isWebAvailable) {
                intent = new Intent(getApplicationContext(), WebRunningActivity.class);
                startActivity(intent);
            } else {
                showWebSheet(true);
            }
        } else if (id == R.id.invite_contacts) {
            intent = new Intent(getApplicationContext(), InviteContacts.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters from the application context, matching where onResume registers. Without
        // this, each resume would leave another receiver registered.
        getApplication().unregisterReceiver(receiver);


    }


    /**
     * On every resume, refreshes chats and, if it is the current page, contacts or groups (groups
     * with a full reload). It then clears notifications, updates the badge, asks for contacts when
     * none are active, registers the receiver and reloads mute state and profile.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshChatsTab(false);
        if (viewPager.getCurrentItem() == 1)
            refreshContactsTab();
        else if (viewPager.getCurrentItem() == 2) {
            refreshGroupsTab(true);
        }

        // Notification id 8 is cancelled and NotificationHelper's state is reset, since the user
        // is now looking at the home screen.
        NotificationHelper.cancel(getApplicationContext(), 8);
        NotificationHelper.reset(getApplicationContext());


        updateUnreadBadge();

        // requesting contacts
        ContactManager cdb = new ContactManager(getApplicationContext());
        int contactCount = cdb.getActiveContactCount();

        // With no active contacts, a GET_CONTACTS broadcast is sent that only holders of the app
        // permission can receive.
        if (contactCount < 1) {
            Intent m1 = new Intent("in.nic.gimkerala.gimpack.GET_CONTACTS");
            sendBroadcast(m1, "in.nic.gimkerala.GIMPERMISSION");
        }


        // newmessage reloads chats on a worker thread and then returns to currentTab on the UI
        // thread. NEW_GROUP_MESSAGE does the same, and also reloads directly on the UI thread.
        // REFRESH_UI_PROFILE and REFRESH_GROUP_TAB refresh their pages on the receiver's thread.
        // Both contact actions reload contacts on a worker thread.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "in.nic.gimkerala.gimpack.newmessage":

                        new Thread() {
                            @Override
                            public void run() {
                                refreshChats();
                                // setCurrentItem touches views, so it is posted back to the UI
                                // thread.
                                runOnUiThread(() -> viewPager.setCurrentItem(currentTab));
                            }
                        }.start();
                        break;
                    case "in.nic.gimkerala.gimpack.NEW_GROUP_MESSAGE":

                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                refreshChats();
                                runOnUiThread(() -> viewPager.setCurrentItem(currentTab));
                            }
                        };
                        t.start();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshChats();
                                viewPager.setCurrentItem(currentTab);
                            }
                        });

                        break;
                    case "in.nic.gimkerala.gimpack.REFRESH_UI_PROFILE":

                        refreshProfileTab();
                        break;
                    case "in.nic.gimkerala.REFRESH_GROUP_TAB":

                        refreshGroupsTab(true);
                        break;

                    case "in.nic.gimkerala.gimpack.CONTACT_SYNC_ROSTER":
                    case "in.nic.gimkerala.gimpack.CONTACT_ADDED":
                        AppLogger.log("BROADCAST RECEIVED in.nic.gimkerala.gimpack.CONTACT_SYNC_ROSTER", null);
                        Thread t1 = new Thread() {
                            @Override
                            public void run() {
                                refreshContactsTab();
                            }
                        };
                        t1.start();
                        break;
                    default:


                }
            }

        };


        // These six actions must match the switch cases above; an action added here with no case
        // falls through to default and does nothing.
        IntentFilter filter = new IntentFilter();
        filter.addAction("in.nic.gimkerala.gimpack.NEW_GROUP_MESSAGE");
        filter.addAction("in.nic.gimkerala.gimpack.newmessage");
        filter.addAction("in.nic.gimkerala.gimpack.REFRESH_UI_PROFILE");
        filter.addAction("in.nic.gimkerala.gimpack.CONTACT_SYNC_ROSTER");
        filter.addAction("in.nic.gimkerala.REFRESH_GROUP_TAB");
        filter.addAction("in.nic.gimkerala.gimpack.CONTACT_ADDED");

        // On API 33+ the export flag is passed. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app, and senders must also hold the app permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getApplication().registerReceiver(receiver, filter, "in.nic.gimkerala.GIMPERMISSION", null, Context.RECEIVER_NOT_EXPORTED);
        else getApplication().registerReceiver(receiver, filter, "in.nic.gimkerala.GIMPERMISSION", null);

        // Read on every resume, so a mute change made on another screen shows up the next time the
        // menu is built.
        muted= PreferenceStore2.getBoolean("IS_MUTE", false, getApplicationContext());

        // The profile page is refreshed on every resume, just like the chats page.
        refreshProfileTab();

    }


    /**
     * Reloads the groups page at index 2. isReload is passed through (true from onResume and the
     * receiver, false on page selection), and the first argument is always true.
     */
    public void refreshGroupsTab(boolean isReload) {
        if (viewPager != null) {
            ChatPagerAdapter ch = (ChatPagerAdapter) viewPager.getAdapter();
            if (ch != null) {

                Fragment fragment = (Fragment) ch.instantiateItem(viewPager, 2);
                if (fragment != null) {
                    if (fragment.isAdded())
                        if (fragment instanceof GroupsFragment) {
                            GroupsFragment fm = (GroupsFragment) fragment;
                            fm.updateButtonsAndLoad(true, isReload);
                        }
                }
            }
        }

    }

    /**
     * Builds the pager and tabs; onCreate calls it once. With an offscreen limit of 4, every page
     * from 0 to 3 stays created, so the refresh methods find attached fragments on any of them.
     */
    public final void setupTabs(boolean isAutoRefreshEnabled) {
        viewPager = findViewById(R.id.tab_viewpager);
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new ChatPagerAdapter(getSupportFragmentManager(),
                MainActivity.this);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            // Records the page for the receiver to restore. Selecting the contacts page reloads
            // contacts, and selecting the groups page refreshes groups without a full reload.
            @Override
            public void onPageSelected(int i) {
                currentTab = i;

                if (i == 1) {
                    refreshContactsTab();
                } else if (i == 2) {
                    refreshGroupsTab(false);
                }
            }
        });

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);

        // Each tab gets the adapter's custom view; the selection listener below depends on that
        // view containing imgView, imgViewInactive and tixt2.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.createTabView(i));
        }
        // currentTab is still 0 on the first call, so the pager opens on chats.
        viewPager.setCurrentItem(currentTab);


        // Selection shows the active icon and blue label, and unselection shows the inactive icon
        // and gray label. Below API 23, the Resources colour lookup is used instead of
        // ContextCompat.
        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.imgView).setVisibility(View.VISIBLE);
                tab.getCustomView().findViewById(R.id.imgViewInactive).setVisibility(View.GONE);
                TextView tabSelected = tab.getCustomView().findViewById(R.id.tixt2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tabSelected.setTextColor(ContextCompat.getColor(GIMApplication.getAppContext(), R.color.blue));
                } else {
                    tabSelected.setTextColor(GIMApplication.getAppContext().getResources().getColor(R.color.blue));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.imgView).setVisibility(View.GONE);
                tab.getCustomView().findViewById(R.id.imgViewInactive).setVisibility(View.VISIBLE);
                TextView tabSelected = tab.getCustomView().findViewById(R.id.tixt2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tabSelected.setTextColor(ContextCompat.getColor(GIMApplication.getAppContext(), R.color.gray));
                } else {
                    tabSelected.setTextColor(GIMApplication.getAppContext().getResources().getColor(R.color.gray));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        // The listener is attached after setupWithViewPager, and tab 0 is then selected.
        tabLayout.addOnTabSelectedListener(listener);
        TabLayout.Tab tab_ch = tabLayout.getTabAt(0);
        tab_ch.select();


    }


    /**
     * Reloads the contacts page at index 1 with loadContacts(true). It is called from page
     * selection, onResume and a worker thread in the receiver.
     */
    public void refreshContactsTab() {
        if (viewPager != null) {

            ChatPagerAdapter ch = (ChatPagerAdapter) viewPager.getAdapter();

            if (ch != null) {
                Fragment fragment = (Fragment) ch.instantiateItem(viewPager, 1);
                if (fragment != null) {
                    if (fragment.isAdded())
                        if (fragment instanceof ContactsFragment) {
                            ContactsFragment fm = (ContactsFragment) fragment;
                            fm.loadContacts(true);
                        }
                }
            }
        }
    }


    /**
     * Called from background threads by the receiver; the badge update posts itself to the UI
     * thread, and the chats reload is posted to the UI thread as well.
     */
    public void refreshChats() {

        updateUnreadBadge();
        runOnUiThread(() -> refreshChatsTab(false));
    }


    /**
     * dateCount is the number of whole days between the two dates, truncated: 30 hours gives 1, 20
     * hours gives 0. Only a nonzero count increments the persisted counter. The hint is shown when
     * the counter is 1, 2 or 3, and then at every multiple of 7 (7, 14, 21...); for example, 4 to
     * 6 are skipped and 7 shows it.
     */
    public void updateOptimizationCount(Date date1, Date date2) {

        long diff = date2.getTime() - date1.getTime();
        int dateCount = (int) (diff / (24 * 60 * 60 * 1000));

        optimizationCount = PreferenceStore2.getInt("DATE_OPTIMIZATION_COUNT", 0, getApplicationContext());

        if (dateCount != 0) {
            optimizationCount++;
            PreferenceStore2.putInt("DATE_OPTIMIZATION_COUNT", optimizationCount, getApplicationContext());

            if (optimizationCount <= 3 || optimizationCount % 7 == 0) {
                checkBatteryOptimization();
            }
        }


    }

    /**
     * A stored value of length 0 or 1 means a first run: store now and show the hint at once.
     * Otherwise, compare the stored time with now and overwrite it with now, so each difference is
     * measured from the previous launch, not from the first. Launches 25 hours apart count, 23
     * hours apart do not.
     */
    public void checkOptimizationDate() throws ParseException {
        String pattern = "dd/M/yyyy hh:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String previous_date = PreferenceStore2.getString("DATE_OPTIMIZATION", "", getApplicationContext());
        Date curr_d = new Date();

        if (previous_date.length() <= 1) {
            PreferenceStore2.putString("DATE_OPTIMIZATION", String.valueOf(simpleDateFormat.format(curr_d)), getApplicationContext());
            checkBatteryOptimization();
        } else {
            Date date1 = simpleDateFormat.parse(PreferenceStore2.getString("DATE_OPTIMIZATION", "", getApplicationContext()));
            // Now is formatted and parsed again so both dates have the same precision as the
            // stored string.
            Date date2 = simpleDateFormat.parse(simpleDateFormat.format(curr_d));

            updateOptimizationCount(date1, date2);
            PreferenceStore2.putString("DATE_OPTIMIZATION", String.valueOf(simpleDateFormat.format(date2)), getApplicationContext());
        }

    }


    /**
     * With b true, the chats reload is posted to the UI thread. With false, it runs on the calling
     * thread; onResume and refreshChats both pass false from the UI thread.
     */
    public void refreshChatsTab(boolean b) {
        if (viewPager != null) {
            final ChatPagerAdapter ch = (ChatPagerAdapter) viewPager.getAdapter();

            if (ch != null) {

                Fragment fragment = (Fragment) ch.instantiateItem(viewPager, 0);
                if (fragment != null) {
                    if (fragment.isAdded())
                        if (fragment instanceof ChatsFragment) {
                            ChatsFragment fm = (ChatsFragment) fragment;
                            if (b)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fm.loadContacts(b);
                                    }
                                });
                            else
                                fm.loadContacts(b);
                        }
                }
            }
        }
    }
}
