/*
 * Shows whether the system exempts the app from battery optimisation and lets the user open the
 * system screen that grants the exemption, or decline it. Each button stores its own boolean in
 * the default shared preferences, so callers can tell later whether the user went to the settings
 * or skipped. The status text is worked out again on every resume, so it updates when the user
 * comes back from the system screen.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.AppLogger;
import app.core.BaseActivity;
import in.nic.gimkerala.R;

/**
 * Explains why battery optimisation delays messages and opens the system setting that exempts the
 * app. INVOKED_FROM 2 means it was opened from the settings screen.
 */
public class OptimizeNotifications extends BaseActivity {

    public TextView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optimize_notifications);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Notifications");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        statusView = findViewById(R.id.optimize_status);
        Button open = findViewById(R.id.optimize_open);
        Button skip = findViewById(R.id.optimize_skip);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the system screen opens, so it is stored even when
                // that screen cannot be started; commit() writes it synchronously.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("user_has_gone_through_battery_optimizations", true).commit();
                // startActivity throws when no activity on the device handles this action; the
                // error is only logged and the screen stays open.
                try {
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("denied_battery_optimization_request", true).commit();
                finish();
            }
        });
        // The extra defaults to 1 when absent, so the skip button is hidden only when the caller
        // passes exactly 2.
        skip.setVisibility(getIntent().getIntExtra("INVOKED_FROM", 1) == 2 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Below API 23 there is no per-app battery optimisation, so exempt stays true and the done
        // text is shown; a null PowerManager counts as not exempt.
        boolean exempt = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            exempt = powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        statusView.setText(exempt ? R.string.optimize_done : R.string.optimize_pending);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Going up closes the screen without writing either preference flag.
        finish();
        return true;
    }
}
