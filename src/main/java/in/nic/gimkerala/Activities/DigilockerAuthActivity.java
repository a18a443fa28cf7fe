/*
 * handle sends each intent down one of three paths: a redirect that carries a code or an error, an
 * upload request, or nothing to do. Network work runs in two AsyncTasks. LinkTask exchanges the
 * code and may then upload, while UploadTask only uploads. Both end in uploadFile and show its
 * message through showResult. Shared state lives in preferences: the request state is cleared when
 * a redirect is accepted, the pending file name after a successful upload, and the token when the
 * server rejects it.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.core.AppLogger;
import app.core.BaseActivity;
import app.core.FileOpener;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Links DigiLocker and uploads a chat attachment to it. Opened by the DigiLocker redirect
 * (redirect uri with code and state): the state must match the one saved before the browser was
 * opened, the code is exchanged for an access token (DIGILOCKER_ACCESS_TOKEN) and the file saved
 * in DIGILOCKER_FILE_NAME_TEMP is uploaded. Opened from a chat with FOR_UPLOAD "Y", the file in
 * FILE_PATH is uploaded with the stored token; a rejected token is dropped so that the next try
 * links again.
 */
public class DigilockerAuthActivity extends BaseActivity {

    /**
     * Uploads go under this folder in the path header, with the file's own name added after it.
     */
    public static final String DEFAULT_FOLDER = "GIM Kerala";

    public TextView statusView;
    public ProgressBar progressBar;

    /**
     * Builds a new client on every call, and uploads get the longest write timeout because they
     * send the whole file.
     */
    public static OkHttpClient client() {
        return new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digilocker_auth);
        statusView = findViewById(R.id.digilocker_status);
        progressBar = findViewById(R.id.digilocker_progress);
        findViewById(R.id.digilocker_done).setOnClickListener(v -> finish());
        // Handled only on a fresh start, so a rotation does not replay the same code or upload.
        if (savedInstanceState == null) {
            handle(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with a redirect delivered to a screen that is already
        // open.
        setIntent(intent);
        handle(intent);
    }

    public void handle(Intent intent) {
        Uri data = intent.getData();
        // A uri without a code or an error falls through to the upload check, so a plain launch
        // needs FOR_UPLOAD to do anything.
        if (data != null && (data.getQueryParameter("code") != null || data.getQueryParameter("error") != null)) {
            String savedState = PreferenceStore2.getString("DIGILOCKER_REQUEST_STATE", "", getApplicationContext());
            String state = data.getQueryParameter("state");
            // The error parameter is checked first, so a denial is reported even if a code is also
            // present.
            if (data.getQueryParameter("error") != null) {
                showResult(getString(R.string.digilocker_denied));
            } else if (state == null || savedState.isEmpty() || !savedState.equals(state)) {
                showResult(getString(R.string.digilocker_state_mismatch));
            } else {
                // The state is cleared before the exchange, so the same redirect is not accepted
                // twice.
                PreferenceStore2.putString("DIGILOCKER_REQUEST_STATE", "", getApplicationContext());
                // Empty when no upload was waiting, and LinkTask then only links.
                String pending = PreferenceStore2.getString("DIGILOCKER_FILE_NAME_TEMP", "", getApplicationContext());
                new LinkTask(data.getQueryParameter("code"), pending).execute();
            }
        } else if ("Y".equalsIgnoreCase(intent.getStringExtra("FOR_UPLOAD"))) {
            String path = intent.getStringExtra("FILE_PATH");
            new UploadTask(path).execute();
        } else {
            showResult(getString(R.string.digilocker_nothing));
        }
    }

    public void showBusy(String text) {
        statusView.setText(text);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showResult(String text) {
        statusView.setText(text);
        progressBar.setVisibility(View.GONE);
    }

    /** Exchanges the authorization code for an access token; returns the token or null. */
    public static String exchangeCode(String code) throws Exception {
        // The endpoint, client id, secret and redirect uri all come from PreferenceStore rather
        // than from constants.
        String tokenUrl = PreferenceStore.getValue(GIMApplication.getAppContext(), "digilocker-token-url");
        RequestBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("client_id", PreferenceStore.getValue(GIMApplication.getAppContext(), "DIGILOCKER_CLIENT_ID"))
                .add("client_secret", PreferenceStore.getValue(GIMApplication.getAppContext(), "DIGILOCKER_SECRET"))
                .add("redirect_uri", PreferenceStore.getValue(GIMApplication.getAppContext(), "digilocker-redirect-uri"))
                .build();
        Request request = new Request.Builder().url(tokenUrl).post(body).build();
        try (Response response = client().newCall(request).execute()) {
            // A failed status or an empty body gives null, which LinkTask reports as a failed
            // link.
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            JSONObject json = new JSONObject(response.body().string());
            // optString turns a missing access_token into an empty string, which is then turned
            // into null.
            String token = json.optString("access_token", "");
            return token.isEmpty() ? null : token;
        }
    }

    /** Uploads the file into the user's DigiLocker folder; returns the HTTP status. */
    public static int upload(File file, String token) throws Exception {
        String uploadUrl = PreferenceStore.getValue(GIMApplication.getAppContext(), "digilocker-upload-url");
        String type = FileOpener.mimeTypeOf(file);
        // The mime type from FileOpener is used both for the body and for the Content-Type header.
        RequestBody body = RequestBody.create(MediaType.parse(type), file);
        Request request = new Request.Builder()
                .url(uploadUrl)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("path", "/" + DEFAULT_FOLDER + "/" + file.getName())
                .addHeader("Content-Type", type)
                .post(body)
                .build();
        try (Response response = client().newCall(request).execute()) {
            // Only the status code is returned, and try-with-resources closes the response without
            // reading its body.
            return response.code();
        }
    }

    public String uploadFile(String path) {
        // Each failure becomes a message string instead of an exception, so both tasks can show
        // the result directly.
        if (path == null || path.isEmpty() || !new File(path).exists()) {
            return getString(R.string.digilocker_no_file);
        }
        String token = PreferenceStore.getValue(getApplicationContext(), "DIGILOCKER_ACCESS_TOKEN");
        if (token == null || token.isEmpty()) {
            return getString(R.string.digilocker_not_linked);
        }
        try {
            int status = upload(new File(path), token);
            // A 401 or 403 is taken as a rejected token, which is blanked so the next attempt
            // reports not linked.
            if (status == 401 || status == 403) {
                PreferenceStore.putString(getApplicationContext(), "DIGILOCKER_ACCESS_TOKEN", "");
                return getString(R.string.digilocker_not_linked);
            }
            if (status >= 200 && status < 300) {
                // Any 2xx counts as success and clears the pending file, so a later link does not
                // upload it again.
                PreferenceStore2.putString("DIGILOCKER_FILE_NAME_TEMP", "", getApplicationContext());
                return getString(R.string.digilocker_uploaded, new File(path).getName());
            }
            // Other statuses, such as 500, keep both the token and the pending file name.
            return getString(R.string.digilocker_upload_failed);
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
            return getString(R.string.digilocker_upload_failed);
        }
    }

    public class LinkTask extends AsyncTask<Void, Void, String> {
        public final String code;
        public final String pendingFile;

        public LinkTask(String code, String pendingFile) {
            this.code = code;
            this.pendingFile = pendingFile;
        }

        @Override
        protected void onPreExecute() {
            showBusy(getString(R.string.digilocker_linking));
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The code is exchanged off the main thread, after onPreExecute has already shown
                // the busy state.
                String token = exchangeCode(code);
                if (token == null) {
                    return getString(R.string.digilocker_link_failed);
                }
                // The token is saved before any upload, so the account stays linked even if the
                // upload then fails.
                PreferenceStore.putString(getApplicationContext(), "DIGILOCKER_ACCESS_TOKEN", token);
            } catch (Exception e) {
                AppLogger.log(e.getMessage(), e);
                return getString(R.string.digilocker_link_failed);
            }
            if (pendingFile == null || pendingFile.isEmpty()) {
                return getString(R.string.digilocker_linked);
            }
            // An upload failure, including a fresh token being rejected, is reported through
            // uploadFile's message.
            return uploadFile(pendingFile);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }
    }

    public class UploadTask extends AsyncTask<Void, Void, String> {
        public final String path;

        public UploadTask(String path) {
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            showBusy(getString(R.string.digilocker_uploading));
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The path comes from the chat's FILE_PATH extra, and a missing path or file gives the
            // no-file message.
            return uploadFile(path);
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }
    }
}
