/*
 * Lets a logged-in user restore app data from a backup file before moving on to migration or
 * setup. onCreate first sends the user elsewhere if they are not logged in or if a particular
 * database file already exists. Otherwise it shows the newest file in the app's Backups folder and
 * wires three buttons: pick a file, restore, or skip. A picked document comes back through
 * onActivityResult and sets backupUri and fileSelected, which the restore button hands to
 * RestoreTask. A successful restore or a skip both end in configureSandes, and while the activity
 * is resumed a broadcast receiver reacts to authentication results.
 */
package in.nic.gimkerala.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.core.BaseActivity;
import app.core.MessageStore2;
import app.core.PreferenceStore2;
import app.core.AppLogger;
import app.core.ProgressDialogFragment;

public class RestoreActivity extends BaseActivity {
    /**
     * Set only when the picker returns a non-null URI; the restore button then passes backupUri
     * instead of null to RestoreTask.
     */
    public boolean fileSelected = false;
    public Uri backupUri = null;
    public TextView fileDetails;
    /**
     * One dialog instance is shared by the skip button, RestoreTask, configureSandes and the
     * receiver, so any of them can dismiss what another showed.
     */
    public ProgressDialogFragment progressDialog = new ProgressDialogFragment();

    public View loadingForm;

    public View loginProgress;

    public View loader;
    /**
     * Replaced with a new instance on every onResume and removed in onPause, so only one is
     * registered while the activity is in front.
     */
    public BroadcastReceiver authReceiver;

    /**
     * Acts only on RESULT_OK with request code 1241, the code openFilePicker uses, and logs any
     * exception instead of letting it escape.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1241) {
                try {
                    backupUri = data.getData();
                    String ext = String.valueOf(backupUri);
                    ext = ext.substring(ext.lastIndexOf(".") + 1);
                    if (backupUri != null) {
                        fileSelected = true;
                        // Perform operations on the document using its URI.
                        AppLogger.log("success", null);
                        // Asks the provider for the document's display name and byte size and
                        // shows them. The cursor is closed in the finally block even when reading
                        // the row throws.
                        Cursor cursor = getContentResolver().query(backupUri, null, null, null, null);

                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        cursor.moveToFirst();
                        try {
                            // The size is integer-divided by 1024, so a 5000-byte file shows as 4
                            // KB and anything under 1024 bytes shows as 0 KB.
                            fileDetails.setText(Html.fromHtml("<b>File name: </b>" + cursor.getString(nameIndex) +
                                    "<br><b>Size: </b>" + cursor.getLong(sizeIndex) / 1024 + " KB"));

                        } catch (Exception e) {
                            AppLogger.log(e.getMessage(), e);
                        } finally {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                AppLogger.log(e.getMessage(), e);
                            }
                        }
                    } else {
                        // With no URI returned, the skip button is shown again so the user can
                        // still go on without restoring.
                        SKToast.show(getApplicationContext(), "Please choose a valid backup file", SKToast.POSITION.BOTTOM);
                        findViewById(R.id.skip_re).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    AppLogger.log(e.getLocalizedMessage(), e);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore);

        // A user who is not logged in goes to WelcomeActivity1, and finishAffinity clears the task
        // so Back cannot return here.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity1.class));
            finishAffinity();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setTitle("Restore Data");
        setTitle("Restore Data");
        // If this database file already exists, the restore screen is skipped. The user is routed
        // with the same rule configureSandes uses: only a stored value of "Y", in any letter case,
        // leads to Setup, and any other value, including the empty default, leads to
        // V5MigrateActivity.
        if (getApplicationContext().getDatabasePath("_db9i3NE.db").exists()) {
            String data_migrated = PreferenceStore2.getString("GIM_V5_DATA_MIGRATED", "", getApplicationContext());
            Intent i;
            if (!data_migrated.equalsIgnoreCase("Y"))
                i = new Intent(getApplicationContext(), V5MigrateActivity.class);
            else
                i = new Intent(getApplicationContext(), Setup.class);

            startActivity(i);
            finishAffinity();
            return;
        }
        File[] files = new File(GIMApplication.getInstance().getExternalFilesDir("GIMS"), "/Backups/").listFiles();

        loadingForm = findViewById(R.id.loading_form);
        loader = findViewById(R.id.loader);
        loginProgress = findViewById(R.id.login_progress);
        fileDetails = (TextView) findViewById(R.id.fileDetails);
        try {

            // Shows the newest file found in the Backups folder, with its last-modified time
            // formatted as day, short month name, year and 24-hour time. Any exception while
            // reading it is logged and leaves the text unchanged.
            File latestFile = MessageStore2.findLatestFile(GIMApplication.getInstance().getExternalFilesDir("GIMS") + "/Backups/");
            String backupfileName = latestFile.toString();
            backupfileName = backupfileName.substring(backupfileName.lastIndexOf("/") + 1);
            Date date = new Date(latestFile.lastModified());
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
            String strDate = sdf.format(date);
            fileDetails.setText(Html.fromHtml("<b>File name: </b>" + backupfileName +
                    "<br><b>Date: </b>" + strDate));
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
        // Skip hides the restore button, shows the shared dialog and calls configureSandes without
        // restoring anything.
        findViewById(R.id.skip_re).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.re).setVisibility(View.GONE);
                progressDialog.showDialog(getSupportFragmentManager(), "Please wait...");

                configureSandes();
            }
        });

        // Restore hides the skip button while the task runs. The picked URI is used only if
        // fileSelected is set; otherwise null is passed to RestoreTask.
        findViewById(R.id.re).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                findViewById(R.id.skip_re).setVisibility(View.GONE);

                if (fileSelected)
                    new RestoreTask(backupUri).execute("");
                else
                    new RestoreTask(null).execute("");
            }
        });

        findViewById(R.id.re2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });


    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers a new receiver each time.
        unregisterReceiver(authReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the two registered actions are handled. Any other action returns early, so it never
        // reaches the finishAffinity after the switch.
        authReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {
                    // On success the dialog is dismissed and the user goes to migration or setup
                    // by the same "Y" check used elsewhere.
                    case "in.nic.gimkerala.gimpack.uiauthenticated":
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismissDialog();
                            } catch (Exception e) {
                                AppLogger.log(e.getMessage(), e);
                            }
                        }

                        Intent nextIntent;
                        String data_migrated = PreferenceStore2.getString("GIM_V5_DATA_MIGRATED", "", getApplicationContext());
                        if (!data_migrated.equalsIgnoreCase("Y"))
                            nextIntent = new Intent(getApplicationContext(), V5MigrateActivity.class);
                        else
                            nextIntent = new Intent(getApplicationContext(), Setup.class);

                        startActivity(nextIntent);
                        break;

                    // On failure setLoading(false) brings the form back and the dialog is
                    // dismissed; this case also falls through to finishAffinity.
                    case "in.nic.gimkerala.gimpack.UI_NOT_AUTHENTICATED": {
                        setLoading(false);
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismissDialog();
                            } catch (Exception e) {
                                AppLogger.log(e.getMessage(), e);
                            }
                        }
                    }
                    break;

                    default:
                        return;
                }
                finishAffinity();
            }
        };

        IntentFilter authenticatedFilter = new IntentFilter("in.nic.gimkerala.gimpack.uiauthenticated");
        IntentFilter notAuthenticatedFilter = new IntentFilter("in.nic.gimkerala.gimpack.UI_NOT_AUTHENTICATED");
        // The same receiver is registered once for each action. Because the permission string is
        // passed, only senders that hold that permission can reach it.
        registerReceiver(authReceiver, authenticatedFilter, "in.nic.gimkerala.GIMPERMISSION", null);
        registerReceiver(authReceiver, notAuthenticatedFilter, "in.nic.gimkerala.GIMPERMISSION", null);
    }

    /**
     * Stores LOGGED_IN as true before routing, so a later onCreate passes the login check. It then
     * dismisses the shared dialog, picks V5MigrateActivity or Setup from the migration flag, and
     * clears the task.
     */
    public final void configureSandes() {
        SKToast.show(getApplicationContext(), "Please wait while we configure Sandes for you", SKToast.POSITION.CENTRE);

        PreferenceStore2.putBoolean("LOGGED_IN", true, getApplicationContext());
        if (progressDialog != null) {
            try {
                progressDialog.dismissDialog();
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
            }
        }
        Intent nextIntent;
        String data_migrated = PreferenceStore2.getString("GIM_V5_DATA_MIGRATED", "", getApplicationContext());
        if (!data_migrated.equalsIgnoreCase("Y"))
            nextIntent = new Intent(getApplicationContext(), V5MigrateActivity.class);
        else
            nextIntent = new Intent(getApplicationContext(), Setup.class);

        startActivity(nextIntent);
        finishAffinity();
    }

    /**
     * Runs MessageStore2.restoreBackup on a background thread with the URI given to the
     * constructor. onPreExecute and onPostExecute run on the UI thread, before and after that
     * call.
     */
    public class RestoreTask extends AsyncTask<String, String, Boolean> {
        public Uri backupUri;

        public RestoreTask(Uri backupUri) {
            this.backupUri = backupUri;
        }

        @Override
        public void onPreExecute() {
            // The dialog is shown here and is dismissed either by configureSandes on success or
            // directly in onPostExecute on failure.
            progressDialog.showDialog(getSupportFragmentManager(), "Please wait...");
        }

        @Override
        public Boolean doInBackground(String... params) {
            // The returned Boolean alone chooses the onPostExecute branch.
            return new MessageStore2(getApplicationContext()).restoreBackup(backupUri);
        }

        @Override
        public void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

        }

        @Override
        public void onPostExecute(Boolean success) {
            if (success) {
                Toast.makeText(getApplicationContext(), "Restore Completed", Toast.LENGTH_SHORT).show();
                configureSandes();
            } else {
                Toast.makeText(getApplicationContext(), "Restore Failed", Toast.LENGTH_SHORT).show();
                if (progressDialog != null)
                    progressDialog.dismissDialog();
                findViewById(R.id.re).setVisibility(View.VISIBLE);
                findViewById(R.id.skip_re).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the system document chooser for any MIME type, limited to documents that can be opened
     * as streams. The result arrives in onActivityResult under request code 1241, and the two
     * codes must stay equal.
     */
    public void openFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // Filter to only show results that can be "opened", such as a
            // file (as opposed to a list of contacts or timezones)
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // To search for all documents available via installed storage providers,
            // it would be "*/*".
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, 1241);
        } catch (Exception e) {
            AppLogger.log(e.getLocalizedMessage(), e);
        }
    }


    /**
     * Passing true hides the form and shows the progress views; false does the reverse. On API 13
     * and above the form and loginProgress fade over the system's short animation time, and their
     * final visibility is set in onAnimationEnd so it matches the end alpha. On older versions
     * visibility is switched at once.
     */
    @TargetApi(13)
    public final void setLoading(final boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            loadingForm.setVisibility(visible ? View.GONE : View.VISIBLE);
            loadingForm.animate()
                    .setDuration(shortAnimTime)
                    .alpha(visible ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadingForm.setVisibility(visible ? View.GONE : View.VISIBLE);
                        }
                    });

            // loader changes visibility at once, while loginProgress is the view that fades.
            loader.setVisibility(visible ? View.VISIBLE : View.GONE);
            loginProgress.animate()
                    .setDuration(shortAnimTime)
                    .alpha(visible ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            loader.setVisibility(visible ? View.VISIBLE : View.GONE);
            loadingForm.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }
}
