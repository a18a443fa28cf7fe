/*
 * Displays public key information for one user, whose id comes from the "i" extra or falls back to
 * the signed-in user's id. For the signed-in user it shows the key stored under MY_PUB_KEY in a
 * text view. For anyone else it lists the keys ContactManager returns for that id in a
 * RecyclerView, through PubKeyAdapter. Only one of the two views is visible at a time.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import app.core.AppLogger;
import app.core.BaseActivity;
import app.core.ContactManager;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import app.core.PubKeyAdapter;
import app.core.UserSession;

import org.json.JSONArray;

public class PkDetails extends BaseActivity {

    public RecyclerView recyclerView;
    public Toolbar toolbar;
    public PubKeyAdapter adapter;
    public TextView pk;
    public static void styleTransparentWindow(Activity activity) {

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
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
        setContentView(R.layout.activity_pkdetails);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        styleTransparentWindow(this);

        // Users not flagged as logged in are sent to the welcome screen, and every activity in the
        // task is finished.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            Intent i = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(i);
            finishAffinity();
        }
        TextView name = findViewById(R.id.name);
         pk = findViewById(R.id.pk);
        recyclerView = findViewById(R.id.recycle);

        // Default when there are no extras or no "i" key, so opening the screen without them shows
        // the user's own key.
        String data= UserSession.getUserId();
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if (extras.containsKey("i")) {
                data = extras.getString("i");
            }else {

                AppLogger.log("PKDD noke",null);
            }
        }else
        {
            AppLogger.log("PKDD NULB",null);
        }

        AppLogger.log("PKDD "+ data,null);
        // Comparing with the signed-in id chooses which of the two views is shown; the other is
        // hidden with GONE.
        if(UserSession.getUserId().equals(data)) {

            // Leading and trailing whitespace is removed before display.
            String KEY = PreferenceStore.getString(GIMApplication.getAppContext(), "MY_PUB_KEY").trim();

            pk.setText(KEY);
            recyclerView.setVisibility(View.GONE);
            pk.setVisibility(View.VISIBLE);
        }else
        {
            pk.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ContactManager udatabase = new ContactManager(getApplicationContext());
            // Keys for the chosen user id as a JSON array; it is logged and then handed to the
            // adapter.
            JSONArray val = udatabase.getChatKeys(data);
            AppLogger.log(val.toString(),null);

            // Any exception while building the adapter is swallowed, which leaves the list without
            // an adapter.
            try {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                adapter = new PubKeyAdapter(val, PkDetails.this);


                recyclerView.setLayoutManager(layoutManager);

                recyclerView.setAdapter(adapter);
            }catch (Exception e){

            }
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen; other items go to BaseActivity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
