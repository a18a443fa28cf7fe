/*
 * Shows the profile screen for one contact, looked up by the id in the launching intent's "DATA"
 * extra. onCreate first sends a logged-out user to WelcomeActivity1 and closes the task. Otherwise
 * it reads the contact through ContactManager and fills in the name, mobile, email, unit,
 * designation, verified badge, status time, banner photo and status text. The contact and senderId
 * are kept in fields so that audioCall and videoCall can later start CallActivity with the same id
 * and a JSON summary of the contact. Tapping the mobile number opens the dialer.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.PresenceStatus;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;
import in.nic.gimkerala.webrtc.CallActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.AppLogger;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.ContactManager;
import com.google.gson.Gson;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.RequestBuilder;
import app.core.MessageTypeHelper;
import com.bumptech.glide.request.BaseRequestOptions;
import app.core.PreferenceStore2;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.SandesHomeActivity;
import app.core.UserSession;

public class UserProfile extends SandesHomeActivity {
    public ImageView bannerImage = null;

    public GimContact contact = null;

    public Toolbar toolbar = null;

    public String senderId = null;

    /**
     * Paints the window background with the blue gradient drawable and makes the status bar
     * transparent so the gradient shows through. This only runs on Lollipop and later, where
     * setStatusBarColor and setNavigationBarColor exist. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be
     * added for the bar colours to take effect. It is static and works on any Activity passed in.
     */
    public static void setTransparentStatusBar(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            Drawable background = act.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(act.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(act.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_user_profile);

        // The login check runs before any view lookup. finishAffinity closes this activity and the
        // ones below it in the task. The return keeps the rest of onCreate from running for a
        // logged-out user.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {

            Intent intent = new Intent(getApplicationContext(), WelcomeActivity1.class);

            startActivity(intent);

            finishAffinity();
            return;
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportToolbar(toolbar);
        getSupportBar().setDisplayHomeAsUpEnabled(true);

        // The same id is used for the contact lookup below and is later sent as the "b_from" extra
        // of both call intents.
        senderId = getIntent().getStringExtra("DATA");
        toolbar.setTitle("Profile");

        getSupportBar().setDisplayHomeAsUpEnabled(true);

        setTransparentStatusBar(this);

        bannerImage = (ImageView) findViewById(R.id.imagebanner);
        ContactManager contactDatabase = new ContactManager(getApplication());

        // The rest of onCreate reads fields of this contact directly, so the lookup has to yield a
        // contact for the given id.
        contact = contactDatabase.getGroupMemberContact(senderId);
        AppLogger.debug("Mobile " + contact.getMobileNo(), null);


        String email = contact.getEmail();
        // The email row and its divider view1 are only made visible when the email is non-null and
        // non-empty. Otherwise they are left as the layout defines them.
        if (email == null || contact.getEmail().equals("")) {

        } else {
            LinearLayout ll = (LinearLayout) findViewById(R.id.maillayout);
            ll.setVisibility(View.VISIBLE);
            findViewById(R.id.view1).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_email)).setText(contact.getEmail());
        }


        ((TextView) findViewById(R.id.txt_mobile)).setText(contact.getMobileNo());
        ((TextView) findViewById(R.id.txt_mobile)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // trim drops surrounding spaces before the tel: URI is built. ACTION_DIAL opens
                // the dialer with the number filled in but does not place the call. If no dialer
                // exists or the start is refused, a toast is shown instead of a crash.
                Uri number = Uri.parse("tel:" + contact.getMobileNo().trim());
                Intent dial = new Intent(Intent.ACTION_DIAL);
                dial.setData(number);
                try {
                    startActivity(dial);
                } catch (SecurityException | ActivityNotFoundException ex) {
                    SKToast.show(getApplicationContext(), "not functioning");
                }
            }

            });


        ((TextView) findViewById(R.id.txt_name)).setText(contact.getName());
        // Unit and designation follow the same rule as email: each is shown only when it is
        // non-null and non-empty.
        if (contact.getUnit() != null && !contact.getUnit().equals("")) {
            ((TextView) findViewById(R.id.txt_unit)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_unit)).setText(contact.getUnit());
        }
        AppLogger.debug("Mobile" + contact.getDesignation() + "pop", null);
        if (contact.getDesignation() != null && !contact.getDesignation().equals("")) {
            ((TextView) findViewById(R.id.txt_designaton)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txt_designaton)).setText(contact.getDesignation());

        }
        // An account status of "V", in any letter case, shows the verified badge. Any other value,
        // including null, hides it.
        if (contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("V")) {

            findViewById(R.id.verified_user).setVisibility(View.VISIBLE);

        } else {

            findViewById(R.id.verified_user).setVisibility(View.GONE);
        }

        // statusTime stays empty when the STATUS_MESSAGE_ENABLED preference is false. That
        // preference defaults to true.
        String statusTime = "";

        if (PreferenceStore2.getBoolean("STATUS_MESSAGE_ENABLED", true, GIMApplication.getAppContext()) == true) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, hh:mm a");
            Date date2 = new Date(contact.getStatusMessageTime());
            // The time elapsed since getStatusMessageTime is passed through
            // MessageTypeHelper.toMillis and compared with 10000. Above that the label is just
            // spaces. Otherwise it reads "Last presence " followed by the status time in the
            // month, day and 12-hour clock pattern above.
            if (MessageTypeHelper.toMillis(System.currentTimeMillis() - contact.getStatusMessageTime()) > 10000L) {
                statusTime = "  ";
            } else {
                statusTime = "Last presence " + sdf.format(date2);
            }
        }


        ((TextView) findViewById(R.id.txt_status_time)).setText(statusTime);


        RequestBuilder requestBuilder = null;


        // With no photo URL, or only whitespace, a bundled drawable is loaded, centre-cropped with
        // 20-pixel rounded corners.
        if (contact.getPhoto() == null || contact.getPhoto().trim().isEmpty()) {
            requestBuilder = com.bumptech.glide.Glide.with(getApplicationContext())
                    .load(R.drawable.blues)
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)));
        } else {
            // Otherwise the photo is fetched from its URL with "/original" appended. The current
            // session access token is sent as a bearer Authorization header, and the token is read
            // once, when the screen is created.
            LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + UserSession.getAccessToken())
                    .build();

            GlideUrl compressedPhotoUrl = new GlideUrl(contact.getPhoto() + "/original", headers);

            // The background_fill drawable stands in while the photo loads and replaces it if
            // loading fails. The request is then sized to 500 by 500 with no fade animation.
            BaseRequestOptions<RequestOptions> glideOptions = new RequestOptions();
            glideOptions.placeholder(R.drawable.background_fill);
            glideOptions.error(R.drawable.background_fill);

            requestBuilder = ((RequestBuilder) com.bumptech.glide.Glide.with(getApplicationContext()).load(compressedPhotoUrl)
                    .apply(glideOptions)
                    .override(500, 500))
                    .apply(new RequestOptions().dontAnimate());
        }

        // Both branches leave one builder, so exactly one load targets the banner.
        requestBuilder
                .into(bannerImage);

        PresenceStatus presenceStatus = new PresenceStatus();
        Gson jsonParser = new Gson();

        // A null status message, or the plain text "Available" in any case, keeps an empty
        // PresenceStatus. Any other value is parsed as PresenceStatus JSON, and a show flag of "N"
        // hides the status panel and the status time. Exceptions are only logged.
        if (contact.getStatusMessage() == null || contact.getStatusMessage().equalsIgnoreCase("Available")) {
            presenceStatus = new PresenceStatus();
        } else {
            try {
                presenceStatus = jsonParser.fromJson(contact.getStatusMessage(), PresenceStatus.class);
                if (presenceStatus.getShow().equalsIgnoreCase("N")) {
                    findViewById(R.id.status_panel).setVisibility(View.GONE);
                    findViewById(R.id.txt_status_time).setVisibility(View.GONE);
                }


            } catch (Exception e) {
                AppLogger.debug(e.getMessage(), e);
            }
        }

        // presenceStatus is null here if Gson returned null, which it does for empty input. In
        // that case the status text is left as it is.
        if (presenceStatus != null) {

            String status_message = presenceStatus.getStatusText();
            ((TextView) findViewById(R.id.txt_status)).setText(status_message);
            findViewById(R.id.txt_status).setVisibility(View.VISIBLE);


        }


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showPubK2(View v) {

    }


    /**
     * Starts CallActivity as the calling side ("b_call_initiator" true) of a voice call
     * ("b_call_type_video" false) to senderId, then finishes this screen. When a contact is
     * loaded, its name, designation and photo are sent as one JSON object string in
     * "b_call_attributes".
     */
    public void audioCall(View view) {
        Intent intent = new Intent(getApplicationContext(), CallActivity.class);
        intent.putExtra("b_call_initiator", true);
        intent.putExtra("b_call_type_video", false);
        intent.putExtra("b_from", senderId);

        if (contact != null) {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("name", contact.getName());
            attributes.put("designation", contact.getDesignation());
            attributes.put("photo", contact.getPhoto());

            Gson jsonParser = new Gson();
            String jsonString = jsonParser.toJson(attributes);

            intent.putExtra("b_call_attributes", jsonString);

        }

        startActivity(intent);
        finish();
    }

    /**
     * Same as audioCall except that "b_call_type_video" is true, which requests a video call.
     */
    public void videoCall(View view) {
        Intent intent = new Intent(getApplicationContext(), CallActivity.class);
        intent.putExtra("b_call_initiator", true);
        intent.putExtra("b_call_type_video", true);
        intent.putExtra("b_from", senderId);

        if (contact != null) {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("name", contact.getName());
            attributes.put("designation", contact.getDesignation());
            attributes.put("photo", contact.getPhoto());

            Gson jsonParser = new Gson();
            String jsonString = jsonParser.toJson(attributes);

            intent.putExtra("b_call_attributes", jsonString);

        }

        startActivity(intent);
        finish();
    }


}
