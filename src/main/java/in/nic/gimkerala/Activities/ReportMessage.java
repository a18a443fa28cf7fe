/*
 * Shows one stored chat message, found by the "STANZA" intent extra, and lets the user report it
 * with a reason chosen from a list fetched from the server. onCreate loads the message from
 * MessageStore2, fills a spinner with a prompt entry, and calls loadReportReasons, which adds the
 * server reasons to the reasons list and reasonIds map later, on the UI thread. Picking a real
 * reason sets reasonId and enables deleteButton; clicking it runs ReportTask, which posts the
 * message and reason as JSON in the background. The task's result string is then toasted and the
 * screen closes.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.RecyclerViewAdapterPinMessage;
import in.nic.gimkerala.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppLogger;
import app.core.UserSession;
import app.core.BaseActivity;
import app.core.MessageStore2;
import app.core.DefaultRequestOptions;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import app.core.PreferenceStore;
import okhttp3.RequestBody;
import okhttp3.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportMessage extends BaseActivity {
    public Toolbar toolbar;
    public RecyclerView messageRecyclerView;
    public RecyclerViewAdapterPinMessage messageAdapter;
    public Spinner reasonSpinner;
    /**
     * Backs reasonAdapter directly, so entries added here show in the spinner once
     * notifyDataSetChanged is called; index 0 is always the prompt.
     */
    public ArrayList<String> reasons;
    public ArrayAdapter<String> reasonAdapter;
    /**
     * Maps each reason's display text to its server id string; if two reasons share the same text,
     * the later id replaces the earlier one.
     */
    public HashMap<String, String> reasonIds = new HashMap<>();
    public String stanza;
    /**
     * Written by the spinner listener on the UI thread and read by ReportTask in the background;
     * it stays 0 until a real reason has been selected.
     */
    public long reasonId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting_message);
        toolbar = findViewById(R.id.toolbar);
        // Must be assigned before the spinner and click listeners below, since both use it.
        deleteButton = findViewById(R.id.delete_button);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        applyTransparentStatusBar(this);
        messageRecyclerView = findViewById(R.id.message_recyclerview);
        reasonSpinner = findViewById(R.id.reason_for_report);
        stanza = getIntent().getStringExtra("STANZA");
        MessageStore2 chatStore = new MessageStore2(getApplicationContext());
        ChatClass chatClass = chatStore.findMessageByStanzaId(stanza);
        List<ChatClass> chatClassList = new ArrayList<>();
        // The adapter and ReportTask both take a list, so the single message is wrapped in a
        // one-item list.
        chatClassList.add(chatClass);
        LinearLayoutManager stackFromEnd = new LinearLayoutManager(ReportMessage.this);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) messageRecyclerView.getLayoutParams();
        int bottomMargin = layoutParams.bottomMargin;
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
        messageRecyclerView.setLayoutManager(stackFromEnd);
        messageAdapter = new RecyclerViewAdapterPinMessage(this, chatClassList, messageRecyclerView, null, true);
        messageRecyclerView.setItemViewCacheSize(20);
        messageRecyclerView.setDrawingCacheEnabled(true);
        messageRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        messageRecyclerView.setHasFixedSize(false);
        messageRecyclerView.setAdapter(messageAdapter);

        reasons = new ArrayList<>();
        reasonAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, reasons);
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Added before the spinner gets its adapter so the prompt sits at position 0 and is shown
        // first.
        reasons.add("Select the reason");
        reasonSpinner.setAdapter(reasonAdapter);
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first entry is the placeholder prompt, not a real reason
                if (i == 0) {
                    deleteButton.setEnabled(false);
                    deleteButton.setBackgroundResource(R.drawable.delete_button_disable);
                } else {
                    // The id is looked up by the text of the selected row view, which matches the
                    // entry in reasons; for example, a server item {"id":"3","reason":"Spam"}
                    // selected here sets reasonId to 3.
                    reasonId = Long.parseLong(reasonIds.get(((AppCompatTextView) view).getText()));
                    deleteButton.setEnabled(true);
                    deleteButton.setBackgroundResource(R.drawable.delete_button);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Returns at once; the real reasons reach the spinner only when the request completes, so
        // until then only the prompt can be chosen.
        loadReportReasons();
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new task is created on every click because an AsyncTask instance can be
                // executed only once.
                ReportTask reportTask = new ReportTask();
                reportTask.execute(chatClassList);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes the screen; true is returned for every item, handled or
        // not.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Runs the report request off the UI thread and returns a user-facing message, which
     * onPostExecute shows.
     */
    public class ReportTask extends AsyncTask<List<ChatClass>, String, String> {

        public ReportTask() {
        }

        @Override
        public String doInBackground(List<ChatClass>... lists) {
            // Default result, returned if the loop ends without an earlier return, on a
            // non-success HTTP status, or after an exception.
            String msg = "Failed to report message";
            List<ChatClass> chatClassList = lists[0];
            FileInputStream fin = null;

            try {
                // Any return inside the loop ends the task, so with the one-item list from
                // onCreate the first response decides the result.
                for (int i = 0; i < chatClassList.size(); i++) {
                    ChatClass chatClass = chatClassList.get(i);
                    MessageWrapper messageWrapper = new MessageWrapper(chatClass.getMessage());
                    String message = "";
                    String filedata = "";
                    // For media, the description is sent as the text and the attachment file bytes
                    // are sent Base64 encoded; NO_WRAP keeps line breaks out of the JSON string.
                    if (chatClass.isMedia()) {
                        message = messageWrapper.getMediaDescription();
                        File f = new File(chatClass.getAttachmentPath());
                        long size = f.length();
                        MessageDigest shaDigest = MessageDigest.getInstance("SHA256");
                        fin = new FileInputStream(f);
                        // Buffers are sized from the file length cast to int, so the whole file is
                        // held in memory at once.
                        byte[] buffer = new byte[(int) size];
                        byte[] retval = new byte[(int) size];
                        while (fin.read(buffer) > 0) {
                            retval = buffer;
                        }
                        filedata = Base64.encodeToString(retval, Base64.NO_WRAP);
                    } else {
                        // Text messages leave filedata empty, so file_data is sent as an empty
                        // string.
                        message = messageWrapper.getMessage();
                    }

                    JSONObject message_payload = new JSONObject();
                    message_payload.put("message", message);
                    // message_type is "G" for group chats and "O" for all others.
                    if (chatClass.isGroup()) {
                        message_payload.put("message_type", "G");
                    } else {
                        message_payload.put("message_type", "O");
                    }
                    message_payload.put("file_data", filedata);
                    message_payload.put("file_name", messageWrapper.getFileName());
                    message_payload.put("file_content_type", messageWrapper.getContentType());

                    // The outer body combines values from MessageWrapper and ChatClass with the
                    // selected reasonId and nests message_payload.
                    JSONObject jsonParamObject = new JSONObject();
                    jsonParamObject.put("tid", chatClass.getTid());
                    jsonParamObject.put("tsig", messageWrapper.getFmt_tsig());
                    jsonParamObject.put("opu", messageWrapper.getFmt_org_pub());
                    jsonParamObject.put("sigopu", messageWrapper.getFmt_org_pub_sig());
                    jsonParamObject.put("depth", messageWrapper.getFmt_depth());
                    jsonParamObject.put("message_payload", message_payload);
                    jsonParamObject.put("hmac_key", messageWrapper.getFmt_hmac_key());
                    jsonParamObject.put("sender", chatClass.getAuthorJid());
                    jsonParamObject.put("receiver", chatClass.getChatWithJid());
                    jsonParamObject.put("reason_id", reasonId);

                    // The report endpoint is derived from the stored logout URL
                    String registerUrl = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "auth-logout")).replace("employee/logout", "fmt/report/message");
                    URL url = new URL(registerUrl);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParamObject.toString());

                    // A new client is built for each request, with certificate pinning from
                    // DefaultRequestOptions, 10-second connect and read timeouts and a 30-second
                    // write timeout; execute() blocks, which is allowed here because this runs in
                    // doInBackground.
                    Response response = new OkHttpClient.Builder()
                            .certificatePinner(DefaultRequestOptions.create())
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build()
                            .newCall(new Request.Builder()
                                    .url(url)
                                    .addHeader("Authorization", "Bearer " + UserSession.getToken())
                                    .addHeader("Content-Type", "application/json")
                                    .addHeader("Accept", "application/json")
                                    .post(body)
                                    .build())
                            .execute();

                    // Outcomes: top-level and data status both "success" give the success message;
                    // any other data status, or any other top-level status, gives the failure
                    // message; an "error" status returns the server's message when one is present.
                    if (response.isSuccessful()) {


                        String respBody = response.body().string();
                        JSONObject jsonObject = new JSONObject(respBody);
                        // The body has already been read into respBody, so the response can be
                        // closed before the JSON is inspected.
                        response.close();
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("success")) {
                            // A success without "data" moves on to the next message
                            if (jsonObject.has("data")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data.getString("status").equals("success")) {
                                    return "Message reported successfully";
                                } else {
                                    return "Failed to report message";
                                }
                            }
                        } else if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("error")) {
                            if (jsonObject.has("message")) {
                                return jsonObject.getString("message");
                            }
                            return "Failed to report message";
                        } else {
                            return "Failed to report message";
                        }
                    } else {
                        // A non-2xx status logs the body and leaves the loop with the failure
                        // message.
                        AppLogger.log("getting key failed " + response.body().string(), null);
                        msg = "Failed to report message";
                        break;
                    }

                }
            } catch (Exception errMg) {
                // File, JSON and network errors all end here and become the same failure message.
                AppLogger.log("Report messgeErr", errMg);
                msg = "Failed to report message";
            } finally {
                // fin is non-null only if a media attachment was opened.
                if (fin != null) {
                    MessageStore2.closeFileInputStream(fin);
                }
            }
            return msg;
        }

        @Override
        public void onPostExecute(String returnValue) {
            SKToast.show(ReportMessage.this.getApplicationContext(), returnValue);
            ReportMessage.this.finish();
        }
    }

    /**
     * Fetches report reasons with an asynchronous GET, so the caller is never blocked; the result
     * is applied on the UI thread.
     */
    public void loadReportReasons() {
        // The reasons endpoint is derived from the stored account delete reasons URL
        String reportReasons = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), "master-account-delete-reasons")).replace("/account/delete-reasons", "/message_report_reasons");
        // The request is sent only when the derived URL is non-empty.
        if (!reportReasons.isEmpty()) {
            OkHttpClient okClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(reportReasons)
                    .addHeader("Authorization", "Bearer " + UserSession.getToken())
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .get()
                    .build();

            okClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {

                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read on OkHttp's callback thread because string() does I/O;
                    // parsing and list changes then move to the UI thread, where the adapter must
                    // be updated.
                    final String body = response.body().string();
                    ReportMessage.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject ResponseObject = new JSONObject(body);
                                // Expects a "data" array of objects, each with "reason" and "id"
                                // strings; each one is appended after the prompt in server order.
                                JSONArray jsonArray = ResponseObject.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String reason = jsonArray.getJSONObject(i).getString("reason");
                                    reasons.add(reason);
                                    reasonIds.put(reason, jsonArray.getJSONObject(i).getString("id"));
                                    AppLogger.log("sd", null);
                                }
                                // Called once after the whole array is added, so the spinner
                                // refreshes a single time.
                                reasonAdapter.notifyDataSetChanged();
                            } catch (JSONException jsonError) {
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * On API 21 and above, the flag lets the window draw the system bar backgrounds, the status
     * bar is made transparent so the gradient window background shows through, and the navigation
     * bar is set to light_gray3; older versions are left unchanged.
     */
    public static void applyTransparentStatusBar(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            Drawable background = act.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(act.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(act.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    /**
     * Serves as the report submit button; the spinner listener disables it whenever the prompt is
     * selected.
     */
    public Button deleteButton;
}
