/*
 * Shows an About screen with a fixed version label and build date, the build number from AppInfo,
 * a service desk text with tappable links, and release notes loaded into a WebView from the stored
 * base URL. The check-update button turns off AlarmScheduler and then runs the inherited
 * checkAppUpdate.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.AlarmScheduler;
import app.core.AppInfo;
import app.core.SandesHomeActivity;
import app.core.PreferenceStore2;

public class AboutGims extends SandesHomeActivity {
    public Toolbar toolbar;

    /**
     * Static wrapper so the click listener can call the inherited checkAppUpdate on a given
     * instance.
     */
    public static void checkForUpdate(AboutGims downloadTask) {
        downloadTask.checkAppUpdate();
    }

    /**
     * Only applies on API 21 and above; it makes the status bar transparent over the app bar
     * gradient and sets a gray navigation bar.
     */
    public static void applyTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_gims);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);
        getActionBarHelper().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        applyTransparentStatusBar(this);

        TextView version = (TextView) findViewById(R.id.version);
        TextView versionNo = (TextView) findViewById(R.id.version_no);
        TextView buildNo = (TextView) findViewById(R.id.build_no);
        version.setText(Html.fromHtml("Version: <strong>2.2.8</strong>"));
        // Unlike the fixed version string above, the build number is read at run time from
        // AppInfo.
        versionNo.setText(Html.fromHtml("Build: <strong>" + AppInfo.getBuildNumber(getApplicationContext())));
        // Formats a fixed epoch-millisecond constant as dd-MM-yyyy, so the shown date never
        // changes, though the device time zone can move it by a day.
        String dateString = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(1645524802678L));
        buildNo.setText(Html.fromHtml("Build Date : <strong>" + dateString + "</strong>"));

        WebView webView = (WebView) findViewById(R.id.web_view);
        View button = this.findViewById(R.id.check_update);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scheduler is disabled with the application context before the manual check
                // starts.
                AlarmScheduler.setEnabled(GIMApplication.getAppContext(), false);
                checkForUpdate(AboutGims.this);
            }
        });
        TextView serviceDesk = (TextView) this.findViewById(R.id.service_desk);
        serviceDesk.setText(Html.fromHtml(getString(R.string.service_desk)));
        // LinkMovementMethod makes the links in the service desk HTML tappable.
        serviceDesk.setMovementMethod(LinkMovementMethod.getInstance());

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // The path repeats the version from the label above, so the two change together.
        webView.loadUrl(PreferenceStore2.getBaseUrl(GIMApplication.getAppContext()) + "/rn/android/2.2.8");


    }

    /**
     * onPause and onResume only defer to the parent class.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
