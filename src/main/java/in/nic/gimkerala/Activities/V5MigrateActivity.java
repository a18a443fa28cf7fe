/*
 * Runs a one-time local data migration after login and then moves on to Setup. onCreate sends a
 * logged-out user to WelcomeActivity1. It goes straight to Setup when GIM_V5_DATA_MIGRATED is
 * already "Y", and otherwise starts MigrateTask. The task runs migrateData off the main thread
 * and, on a true result, stores "Y" so later launches skip the migration.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.R;

import app.core.BaseActivity;
import app.core.ContactManager;
import app.core.MessageStore2;
import app.core.PreferenceStore2;

public class V5MigrateActivity extends BaseActivity {

    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_migrate);

        if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext()) == false) {
            Intent intent = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(intent);
            finishAffinity();
            return;
        }

        // The comparison ignores case, and the empty default means the migration has not run yet.
        // WelcomeActivity1 resets this preference to empty, so the migration runs again after the
        // next sign-in.
        if (PreferenceStore2.getString("GIM_V5_DATA_MIGRATED", "", getApplicationContext()).equalsIgnoreCase("Y")) {
            Intent intent = new Intent(getApplicationContext(), Setup.class);
            startActivity(intent);
            finish();
            return;
        }


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportToolbar(toolbar);
        getSupportBar();
        getSupportBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.progressbar);
        // The proceed button stays hidden throughout, because the task itself navigates away when
        // it finishes.
        findViewById(R.id.proceed).setVisibility(View.GONE);
        new MigrateTask().execute("");
    }


    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * onPreExecute shows the progress bar on the main thread. doInBackground runs migrateData on a
     * worker thread. onPostExecute, back on the main thread, records the result and leaves the
     * screen.
     */
    public class MigrateTask extends AsyncTask<String, String, Boolean> {
        @Override
        public Boolean doInBackground(String... strings) {
            return migrateData();
        }


        @Override
        public void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Boolean bStatus) {
            Intent intent;
            // Only a true result stores the migrated flag and goes to Setup. A false result
            // returns to WelcomeActivity1 with the flag unchanged.
            if (bStatus) {
                PreferenceStore2.putString("GIM_V5_DATA_MIGRATED", "Y", getApplicationContext());
                Toast.makeText(getApplicationContext(), "Setup Completed", Toast.LENGTH_SHORT).show();
                intent = new Intent(getApplicationContext(), Setup.class);

            } else {
                Toast.makeText(getApplicationContext(), "Setup Completed", Toast.LENGTH_SHORT).show();
                intent = new Intent(getApplicationContext(), WelcomeActivity1.class);

            }
            startActivity(intent);
            finish();
        }
        @Override
        public void onPreExecute() {
            getProgressBar().setVisibility(View.VISIBLE);
        }
    }


    /**
     * Rewrites legacy contact ids first and then cleans up group chat rows, in that order. It runs
     * on MigrateTask's worker thread, so it must not touch views.
     */
    public final Boolean migrateData() {
        ContactManager contactDatabase = new ContactManager(getApplication());
        contactDatabase.migrateLegacyJids();
        MessageStore2 messageStore2 = new MessageStore2(getApplication());
        messageStore2.cleanupGroupChatRows();

        return true;
    }


}
