/*
 * Collects a title, description and optional cropped photo for a new chat group or broadcast list
 * whose members were chosen before this screen opened, then creates it. onCreate reads the intent
 * extras, sets the labels for the chosen target and lists the contacts; the photo button opens the
 * cropper, and onActivityResult stores the cropped image as Base64 in encodedImage and previews
 * it. The create button validates the fields, builds a JSON request, disables itself and runs
 * CreateGroupTask. In the background the task either creates the group on the server and saves it
 * locally, or saves a broadcast list locally only. On success it opens ChatUI with groupJid;
 * otherwise it toasts the returned string. groupTitle, groupDesc, encodedImage, contacts and
 * groupJid are shared between the click handler, the background work and onPostExecute.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.core.BaseActivity;
import app.core.ContactAdapter;
import app.core.ContactManager;
import app.core.DefaultRequestOptions;
import app.core.ChatGroup;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import app.core.MessageTypeHelper;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import app.core.ProgressDialogFragment;
import okhttp3.RequestBody;
import app.core.SessionManager;
import app.core.UserSession;
import app.core.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateActivity extends BaseActivity {

    /**
     * Group members, loaded once in onCreate by loadContacts; read both for the server member list
     * and for the broadcast participants.
     */
    public List<GimContact> contacts;
    public ContactAdapter adapter;

    /**
     * Value of the "TARGET" extra: "BROADCAST" picks the broadcast labels in onCreate, while
     * CreateGroupTask calls the server only for "GROUP".
     */
    public String target;
    public TextView titleLabel, descLabel, headerText, subHeaderText;
    /**
     * Both fields are overwritten in onCreate by the intent extras, then again from the text
     * fields on each create click.
     */
    public String groupTitle, groupDesc = "";
    public CreateGroupTask createTask;
    public String groupJid;
    public Button createButton;
    /**
     * The crop result is previewed only while this is true; a photo click sets it and the first
     * handled result clears it.
     */
    public boolean imgEditpending = true;
    /**
     * Base64 JPEG of the last cropped photo, sent as the "image" field; it stays empty when no
     * photo was chosen.
     */
    public String encodedImage = "";

    /**
     * Runs only on API 21 and later: the status bar becomes transparent over a window background
     * set to the same gradient as the app bar, and the navigation bar takes a light gray colour.
     */
    public static void applyStatusBarStyle(Activity paramContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = paramContext.getWindow();
            Drawable background = paramContext.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            // The window must draw its own system bar backgrounds for the status and navigation bar
            // colours below to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(paramContext.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(paramContext.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 100, so the cropper's quality 60 file is
     * recompressed here; Base64.DEFAULT wraps the output with line breaks.
     */
    public final String encodeToBase64(Bitmap image) {
        Bitmap bitmap = image;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * The key is passed unchanged to getContactsByIds, and the returned list replaces the empty
     * one created just before it.
     */
    public final void loadContacts(String key) {
        contacts = new ArrayList<>();
        List<GimContact> contactList = new ContactManager(getApplication()).getContactsByIds(key);
        contacts = contactList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 203 is the same request code the photo click uses to start the cropper, so only that
        // result is handled here.
        if (requestCode == 203) {
            // The result is parsed before checking resultCode so that both the success and error
            // branches can read it.
            CropImageView.CropResult result = new CropImageContract().parseResult(resultCode, data);
            if (resultCode == RESULT_OK) {

                try {
                    Uri picResultUri = result.getUriContent();
                    // The cropped file is read back through the content resolver from the URI the
                    // cropper returned.
                    Bitmap newPic = BitmapFactory.decodeStream(getContentResolver().openInputStream(picResultUri));


                    encodedImage = encodeToBase64(newPic);


                    // Only the first result after a photo click updates the preview; the decoded
                    // bytes go to Glide, which shows them circle-cropped with the user
                    // placeholder.
                    if (imgEditpending) {
                        imgEditpending = false;
                        byte[] imageBytes = Base64.decode(encodedImage, Base64.DEFAULT);
                        Glide.with(this)
                                .asDrawable()
                                .load(imageBytes)
                                .circleCrop()
                                .placeholder(R.drawable.user)
                                .into((ImageView) findViewById(R.id.img_photo));
                    }
                } catch (Exception ex) {
                    // A failure to open or decode the URI is logged; encodedImage is assigned only
                    // after decoding, so a failure before that point keeps the earlier photo.
                    AppLogger.logError(ex.getMessage(), ex);
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();

            }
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
        Intent intent = getIntent();
        // This key selects the members through loadContacts; the title and description extras
        // prefill the editable fields.
        String key = intent.getStringExtra("EXTRA_CONTACT_JID");
        String title = intent.getStringExtra("EXTRA_GROUP_TITLE");
        String desc = intent.getStringExtra("EXTRA_GROUP_DESC");
        target = intent.getStringExtra("TARGET");
        groupTitle = title;
        groupDesc = desc;

        setContentView(R.layout.activity_group_create);
        // Without the stored login flag, the welcome screen opens and finishAffinity closes this
        // activity together with those below it in the task.
        boolean loggedIn = PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext());
        if (!loggedIn) {
            Intent newIntent = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(newIntent);
            finishAffinity();
        }

        titleLabel = (TextView) findViewById(R.id.group_title_label);
        descLabel = (TextView) findViewById(R.id.group_desc_label);
        headerText = (TextView) findViewById(R.id.txtTitleH);
        subHeaderText = (TextView) findViewById(R.id.txtTitleSH);
        createButton = (Button) findViewById(R.id.group_create_ok);

        // A broadcast list hides the photo editor, so its image stays empty; any other target,
        // including null, shows the group labels and the photo editor.
        if ("BROADCAST".equalsIgnoreCase(target)) {

            headerText.setText(R.string.create_broadcast_group);
            subHeaderText.setText("The broadcast group you are about to create");
            titleLabel.setText(R.string.name_of_broadcast_group);
            descLabel.setHint("Broadcast Group Description");
            findViewById(R.id.layout_photo_edit).setVisibility(View.GONE);
            createButton.setText(R.string.create_broadcast_group);
        } else {

            headerText.setText(R.string.create_group);
            subHeaderText.setText(R.string.add_information);
            titleLabel.setText(R.string.name_of_group);
            descLabel.setHint("Group Description");
            findViewById(R.id.layout_photo_edit).setVisibility(View.VISIBLE);
            createButton.setText(R.string.create_group);
        }


        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.gradient_blue_appbar));
        applyStatusBarStyle(this);


        final TextView titleView = (TextView) findViewById(R.id.group_title);
        final TextView descriptionView = (TextView) findViewById(R.id.group_desc);
        // The extras only prefill the fields; the click handler reads the current text when the
        // create button is tapped.
        titleView.setText(title);
        descriptionView.setText(desc);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.contact_list_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        loadContacts(key);
        adapter = new ContactAdapter(contacts, getApplicationContext(), -1);

        recyclerView.setAdapter(adapter);
        // The crop is a fixed 1:1 oval with guidelines, resized exactly to 300 by 300 and saved as
        // JPEG at quality 60, and it is started with request code 203.
        findViewById(R.id.edit_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgEditpending = true;
                CropImageOptions cropOptions = new CropImageOptions();
                cropOptions.cropShape = CropImageView.CropShape.OVAL;
                cropOptions.guidelines = CropImageView.Guidelines.ON; cropOptions.fixAspectRatio = true; cropOptions.aspectRatioX = 1; cropOptions.aspectRatioY = 1;
                cropOptions.outputRequestWidth = 300; cropOptions.outputRequestHeight = 300; cropOptions.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_EXACT;
                cropOptions.outputCompressFormat = Bitmap.CompressFormat.JPEG;
                cropOptions.outputCompressQuality = 60;
                startActivityForResult(new CropImageContract().createIntent(GroupCreateActivity.this, new CropImageContractOptions(null, cropOptions)), 203);

            }
        });
        // Checks run in this order: empty title, forbidden characters in the title, forbidden
        // characters in the description, then a local duplicate title; each failure shows a toast,
        // focuses the field and returns before any task starts.
        findViewById(R.id.group_create_ok).setOnClickListener(v -> {

            createTask = new CreateGroupTask();
            JSONObject object = new JSONObject();

            try {
                groupTitle = titleView.getText().toString();
                groupDesc = descriptionView.getText().toString();

                // The title is trimmed only for this test. For example, "   " counts as empty,
                // while " Team " passes and is sent with its spaces.
                if (groupTitle == null || groupTitle.trim().isEmpty()) {
                    SKToast.showToast(getApplicationContext(), "Please type name");
                    titleView.requestFocus();
                    return;
                }


                // Any of <, > or & rejects the title; for example, "R&D" is refused.
                if (groupTitle.contains("<") || groupTitle.contains(">") || groupTitle.contains("&")) {
                    SKToast.showToast(getApplicationContext(), "Invalid character in group title. <,>,& are not allowed");
                    titleView.requestFocus();
                    return;
                }

                // A blank or whitespace-only description is replaced with "", so it passes the
                // character check and is sent as empty.
                if (groupDesc == null || groupDesc.trim().isEmpty()) {
                    groupDesc = "";
                }
                if (groupDesc.contains("<") || groupDesc.contains(">") || groupDesc.contains("&")) {
                    SKToast.showToast(getApplicationContext(), "Invalid character in group description. <,>,& are not allowed");
                    descriptionView.requestFocus();
                    return;
                }

                ContactManager db = new ContactManager(GIMApplication.getAppContext());

                // The duplicate check looks only at groups already saved on this device and runs
                // before any network call.
                if (db.isGroupTitleTaken(groupTitle)) {
                    SKToast.showToast(getApplicationContext(), "You  already have a group with same name");
                    titleView.requestFocus();
                    return;
                }

                object.put("title", groupTitle);
                object.put("description", groupDesc);
                object.put("image", encodedImage);
                object.put("cover_image", "");
                object.put("group_type", 3);
                object.put("group_purpose", 1);
                object.put("group_creation", 1);
                object.put("e2ee", "v2");

                JSONArray members = new JSONArray();

                // Each contact becomes one member entry with affiliation 1 and role 1; an empty
                // contact list sends an empty array.
                for (GimContact contact : contacts) {
                    JSONObject member = new JSONObject();
                    member.put("jid", contact.getJid());
                    member.put("affiliation", 1);
                    member.put("role", 1);
                    members.put(member);
                }

                object.put("member", members);

                // The button stays disabled until onPostExecute enables it again, so a second tap
                // cannot start another task while this one runs.
                findViewById(R.id.group_create_ok).setEnabled(false);
                // The JSON is always passed, but doInBackground uses it only for the server path.
                createTask.execute(object.toString());

            } catch (JSONException ex) {
                AppLogger.logError(ex.getMessage(), ex);
            }


        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes the screen the same way as back.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the group in two requests: a POST with the JSON body returns group_name and host,
     * then a GET on url/group_name/host fetches the full record, which is saved as a ChatGroup. It
     * returns "success" or a message that onPostExecute shows as a toast.
     */
    public final String createGroupOnServer(String json) {
        // Without connectivity it returns "No Network" and sends nothing.
        if (MessageTypeHelper.isConnected(GIMApplication.getAppContext()) == false)
            return "No Network";

        // The endpoint comes from the stored "group-management" preference; if it is missing or
        // empty, the method returns "Not Available".
        String url = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "group-management"));

        if (url == null || url.isEmpty()) {
            return "Not Available";
        }

        OkHttpClient client = null;
        try {
            // Certificate pins come from DefaultRequestOptions.create(); connect and read time out
            // after 10 seconds and write after 30.
            client = new OkHttpClient.Builder()
                    .certificatePinner(DefaultRequestOptions.create())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + UserSession.getAuthToken())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .post(body)
                    .build();

            Response response;
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String s = response.body().string();
                JSONObject jsonResponse = new JSONObject(s);
                response.close();
                // On "success" with data.group_name, the detail URL and JID are built. For
                // example, group_name "g1" and host "h" give url + "/g1/h" and groupJid "g1@h".
                if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase("success")) {
                    if (jsonResponse.has("data") && jsonResponse.getJSONObject("data").has("group_name")) {
                        String group_name = jsonResponse.getJSONObject("data").getString("group_name");
                        String host = jsonResponse.getJSONObject("data").getString("host");
                        url = url + "/" + group_name + "/" + host;
                        String jid = group_name + "@" + host;
                        groupJid = jid;
                    } else {
                        return "FAIL";
                    }
                } else if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase("error")) {
                    if (jsonResponse.has("message")) {
                        return jsonResponse.getString("message");

                    }
                    return "Error";
                } else {
                    return "FAIL";
                }


                // Fetch the details of the created group and store them locally
                request = new Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer " + UserSession.getAuthToken())
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .get()
                        .build();


                // The same client and bearer token are reused for the detail GET.
                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    s = response.body().string();
                    jsonResponse = new JSONObject(s);
                    response.close();
                    AppLogger.logError("Group Create Activity \n" + s, null);
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase("success") && jsonResponse.has("data")) {

                        JSONObject dataO = jsonResponse.getJSONObject("data");

                        // Name and host are lowercased and joined with "@", then split again below
                        // into name and host.
                        String gpTitle = dataO.getString("name").toLowerCase() + "@" + dataO.getString("host").toLowerCase();
                        String gpName = dataO.getString("title");
                        String gpDescription = dataO.getString("description");
                        String gpImage = dataO.getString("image");
                        String gpCoverImage = dataO.getString("cover_image");
                        String gpParticipants = "";
                        // Server booleans are stored as "Y" or "N" strings.
                        String gpHidden = dataO.getBoolean("hidden") ? "Y" : "N";
                        String gpIsMemberOnly = dataO.getBoolean("member_only") ? "Y" : "N";
                        String gpIsModerated = dataO.getBoolean("moderated") ? "Y" : "N";
                        String gpIsPasswordProtected = dataO.getBoolean("password_proteted") ? "Y" : "N";
                        String gpType = dataO.getString("group_type");
                        String gpPurpose = dataO.getString("group_purpose");
                        String gpCreation = dataO.getString("group_creation");
                        // A missing or empty e2ee value is stored as "N".
                        String gpE2ee = dataO.has("e2ee") ? dataO.getString("e2ee") : "N";

                        if (gpE2ee == null || gpE2ee.isEmpty()) {
                            gpE2ee = "N";
                        }

                        // The members array is stored as its JSON text; if it is missing, the
                        // error is logged and the participants stay "".
                        try {
                            JSONArray members = dataO.getJSONArray("members");

                            if (members != null) {
                                gpParticipants = members.toString();
                            }
                        } catch (Exception ex) {
                            AppLogger.logError(ex.getMessage(), ex);
                        }

                        // The group is stored as visible and active with an empty password.
                        ChatGroup gpInfo = new ChatGroup();
                        gpInfo.setDescription(gpDescription);
                        gpInfo.setVisible(true);
                        gpInfo.setCoverImage(gpCoverImage);
                        gpInfo.setMembers(gpParticipants);
                        gpInfo.setPassword("");
                        gpInfo.setImage(gpImage);
                        gpInfo.setTitle(gpName);
                        String[] parts = gpTitle.split("@");
                        gpInfo.setName(parts[0]);
                        gpInfo.setHost(parts[1]);
                        gpInfo.setActive(true);
                        gpInfo.setHidden(gpHidden);
                        gpInfo.setMemberOnly(gpIsMemberOnly);
                        gpInfo.setModerated(gpIsModerated);
                        gpInfo.setPasswordProtected(gpIsPasswordProtected);
                        gpInfo.setGroupType(gpType);
                        gpInfo.setGroupPurpose(gpPurpose);
                        gpInfo.setGroupCreation(gpCreation);
                        gpInfo.setE2ee(gpE2ee);

                        try {
                            // A save failure returns "Group Creation Failed", which becomes the
                            // toast text.
                            new ContactManager(GIMApplication.getAppContext()).saveGroup(gpInfo);
                            return "success";
                        } catch (Exception ex) {
                            AppLogger.logError(ex.getMessage(), ex);
                            return "Group Creation Failed";
                        }
                    } else {
                        return "FAIL";
                    }
                } else {
                    // If the detail GET fails with code AUTH003, a token refresh is requested
                    // before the method returns.
                    try {
                        String resStr = response.body().string();
                        JSONObject res = new JSONObject(resStr);
                        AppLogger.logError("API Call " + resStr, null);
                        if (res.has("code") && res.getString("code").equalsIgnoreCase("AUTH003")) {
                            SessionManager.refreshTokenIfExpired(true);
                        }
                    } catch (Exception ex) {
                        AppLogger.logError(ex.getMessage(), ex);
                    }

                    s = response.body().string();
                    response.close();
                    return s;
                }
            } else {
                // Maps the POST failure codes to user messages: GRP005 means quota reached, GRP006
                // a refused title, GRP007 a bad request, and AUTH003 requests a token refresh and
                // returns "Error". Any other case keeps "Something went wrong.".
                String msg = "Something went wrong.";
                try {
                    String resStr = response.body().string();
                    JSONObject res = new JSONObject(resStr);
                    if (res.has("status") && "error".equalsIgnoreCase(res.getString("status"))) {
                        if (res.has("code")) {
                            String code = res.getString("code");
                            if ("GRP005".equalsIgnoreCase(code)) {
                                msg = "You have already created many groups. Your quota exceeded.";
                            } else if ("GRP006".equalsIgnoreCase(code)) {
                                msg = "Please provide another title for the group. You are not allowed to use this title.";
                            } else if ("GRP007".equalsIgnoreCase(code)) {
                                msg = "Bad Request.";
                            } else if ("AUTH003".equalsIgnoreCase(code)) {
                                SessionManager.refreshTokenIfExpired(true);
                                msg = "Error";
                            }

                        }
                    }
                    response.close();
                } catch (Exception ex) {
                    AppLogger.logError(ex.getMessage(), ex);
                }
                return msg;
            }
        } catch (IOException e) {
            AppLogger.logError(e.getMessage(), e);
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }

        return "FAIL";
    }

    /**
     * Creates a broadcast list on the device only, with no network call. Each contact is stored
     * with name, unit, designation and photo as a "Member" with the "Participant" role. The group
     * gets type "B", no image, and a random JID.
     */
    public final String createBroadcastGroup() {

        try {
            JSONArray gpParticipants = new JSONArray();
            for (GimContact contact : contacts) {
                JSONObject participent = new JSONObject();
                participent.put("jid", contact.getJid());
                participent.put("name", contact.getName());
                participent.put("organization", contact.getUnit());
                participent.put("designation", contact.getDesignation());
                participent.put("affiliation", "Member");
                participent.put("role", "Participant");
                participent.put("photo", contact.getPhoto());
                gpParticipants.put(participent);
            }
            // For example, "<uuid>@broadcast" splits into name "<uuid>" and host "broadcast".
            this.groupJid = UUID.randomUUID() + "@broadcast";

            ChatGroup gpInfo = new ChatGroup();
            gpInfo.setDescription(this.groupDesc);
            gpInfo.setType("B");
            gpInfo.setVisible(true);
            gpInfo.setCoverImage("");
            gpInfo.setMembers(gpParticipants.toString());
            gpInfo.setPassword("");
            gpInfo.setImage("");
            gpInfo.setTitle(this.groupTitle);
            String[] parts = groupJid.split("@");
            gpInfo.setName(parts[0]);
            gpInfo.setHost(parts[1]);
            gpInfo.setActive(true);

            ContactManager db = new ContactManager(GIMApplication.getAppContext());

            db.saveGroup(gpInfo);
            return "success";
        } catch (Exception ex) {
            AppLogger.logError(ex.getMessage(), ex);
            return "Broadcast Group Creation Failed";
        }
    }

    /**
     * Runs the creation off the main thread. A progress dialog is shown in onPreExecute and
     * dismissed in onPostExecute, which then navigates on success or toasts the result.
     */
    public class CreateGroupTask extends AsyncTask<String, String, String> {

        public ProgressDialogFragment progress = new ProgressDialogFragment();

        @Override
        public String doInBackground(String... jRequest) {

            // Only a target equal to "GROUP", ignoring case, calls the server; any other value,
            // including null, takes the local broadcast path.
            if ("GROUP".equalsIgnoreCase(target)) {
                return createGroupOnServer(jRequest[0]);
            } else {
                return createBroadcastGroup();
            }


        }

        @Override
        public void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.dismiss();
            // Only "success", ignoring case, counts as success. Groups open ChatUI as a group chat
            // after a toast, and broadcast lists open it with IS_BROADCAST_MESSAGE set.
            if (result != null && result.equalsIgnoreCase("success")) {
                Intent intent = null;

                if ("GROUP".equalsIgnoreCase(target)) {
                    SKToast.showToast(getApplicationContext(), "Group created.");
                    intent = new Intent(getApplicationContext(), ChatUI.class);
                    intent.putExtra("IS_LIST_MESSAGE", "N");
                    intent.putExtra("IS_GROUP_MESSAGE", "Y");
                } else {
                    intent = new Intent(getApplicationContext(), ChatUI.class);
                    intent.putExtra("IS_LIST_MESSAGE", "N");
                    intent.putExtra("IS_GROUP_MESSAGE", "N");
                    intent.putExtra("IS_BROADCAST_MESSAGE", "Y");
                }


                intent.putExtra("EXTRA_CONTACT_JID", groupJid);

                startActivity(intent);
                // finishAffinity closes this screen and those below it, so back from the chat does
                // not return here.
                finishAffinity();

            } else {
                // Any other result is logged and shown as the toast text; null gets a generic
                // message.
                AppLogger.logError(result, null);

                if (result != null) {
                    SKToast.showToast(getApplicationContext(), result);
                } else {
                    SKToast.showToast(getApplicationContext(), "Group creation failed. Please try later");
                }
            }
            try {
                // Runs after both outcomes so the create button works again after a failure.
                findViewById(R.id.group_create_ok).setEnabled(true);
            } catch (Exception ex) {
                AppLogger.logError(ex.getMessage(), ex);
            }


        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The dialog appears on the main thread before doInBackground starts.
            progress.show(getActivityContext(), "Please wait...");
        }
    }


}
