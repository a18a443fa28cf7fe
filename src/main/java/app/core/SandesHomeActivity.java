/*
 * Hosts the signed-in home screen and coordinates what happens while it is visible:
 * device-integrity and security-provider checks at creation, app-update prompts, system alerts,
 * remote logout or wipe commands, and pairing the phone with a browser session. Browser-session
 * values arrive either from a login broadcast or from stored preferences and are kept in instance
 * fields. They are combined with a scanned, AES-decrypted QR payload and handed to GimsWebService.
 * onResume builds and registers a broadcast receiver that onPause unregisters, so those two
 * callbacks must stay paired. Static fields expose foreground state and the current bottom sheet.
 */
package app.core;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import in.nic.gimkerala.Activities.AlertsActivity;
import in.nic.gimkerala.Activities.SplashscreenActivity;
import in.nic.gimkerala.Activities.WelcomeActivity1;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.GimControlMessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;
import in.nic.gimkerala._gimsweb.CaptureActivityPortrait;
import in.nic.gimkerala._gimsweb.GimsWebService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import android.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

public  class SandesHomeActivity extends BaseActivity {
    public  BroadcastReceiver messageReceiver;
    public static Boolean activeFlag = false;
    /**
     * Read once when the class is loaded, so a later change to the stored limit is not seen until
     * the process restarts; the default 524288000 equals 500 × 1024 × 1024.
     */
    public static int userUploadLimit = PreferenceStore2.getInt("USER_UPLOAD_LIMIT", 524288000, GIMApplication.getContext());
    /**
     * Shared by the alert sheet and the web sheet; each new sheet overwrites this reference, and
     * onPause dismisses whichever one it points to at that moment.
     */
    public static Dialog sheetDialog;
    /**
     * Set true in onStart and onResume and false in onStop, so it reports whether this screen is
     * at least started; isAppResumed only exposes it.
     */
    public static boolean isForeground = false;
    public static boolean isAppResumed() {
        return isForeground;
    }

    /**
     * Browser-session values, filled from the login broadcast or from preferences in showWebSheet
     * and onResume, then copied into the JSON passed to GimsWebService.
     */
    public String webSessionId;
    public String webSessionSecret;
    public String webSessionCookie;
    /**
     * Also the source of both the AES key and the IV in decryptQrPayload, so it must hold at least
     * 32 characters for a scan to decrypt.
     */
    public String qrSecret;
    public String logoutUrl;
    public String webSocketUrl;
    /**
     * Set true only when a login broadcast carrying auth_secret has filled the fields;
     * onActivityResult builds the same JSON either way.
     */
    public boolean webFromQr=false;
    /**
     * Only ever set to true, so once a stored session id has been found it stays valid for the
     * rest of this instance's life.
     */
    public boolean webSessionValid=false;

    /**
     * Does nothing unless the user is logged in; the scanned text comes back through
     * onActivityResult, where IntentIntegrator.parseActivityResult picks it out.
     */
    private void startQrScan(View view) {
        if(PreferenceStore2.getBoolean("LOGGED_IN", false, this.getApplicationContext())) {
            PreferenceStore2.putLong("WEB_BEAT_TIME", System.currentTimeMillis(), GIMApplication.getContext());
            IntentIntegrator scanRequest = new IntentIntegrator(SandesHomeActivity.this);
            // Restricts decoding to QR codes and uses camera 0, the portrait capture activity, no
            // beep, no saved barcode image and an unlocked orientation.
            scanRequest.setDesiredBarcodeFormats("QR_CODE");
            scanRequest.setPrompt("Please scan the QR Code from Sandes Web");
            scanRequest.setCameraId(0);
            scanRequest.setCaptureActivity(CaptureActivityPortrait.class);
            scanRequest.setBeepEnabled(false);
            scanRequest.setBarcodeImageEnabled(false);
            scanRequest.setOrientationLocked(false);
            scanRequest.initiateScan();
        }
    }

    public void showCameraPermissionDenied(){

        Toast.makeText(getApplicationContext(),"Camera permission not provided by you",Toast.LENGTH_LONG).show();
    }
    /**
     * Schedules two alarms through NotificationHelper with different arguments; an exception from
     * either call is logged and swallowed, so the second is skipped if the first throws.
     */
    public void pingWebServices(){
        try {
            NotificationHelper.scheduleAlarm(
                    GIMApplication.getContext(),2000
            );
            NotificationHelper.scheduleAlarm(
                    GIMApplication.getContext(),8
            );

        }catch (Exception e){
            AppLogger.log( e.getMessage(),e);
        }
    }
    /**
     * Stopping the web service ends the browser link; forceLogout calls this before resetting app
     * data.
     */
    public void stopWebService(){
        Intent gimwsi=new Intent(this, GimsWebService.class);
        stopService(gimwsi);
    }


    public void showStoragePermissionDenied(){

        Toast.makeText(getApplicationContext(),"Storage permission not provided by you",Toast.LENGTH_LONG).show();
    }

    /**
     * Runs the root check on its own thread so it never blocks the UI, then returns to the UI
     * thread only to show dialogs, because dialogs must be created there.
     */
    public void checkDeviceIntegrity(){

        Thread rootDetector = new Thread(new Runnable() {

            public void run() {
                if(RootDetector.isRooted(getApplicationContext())){
                    SandesHomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The installation check result is compared, ignoring case, with a
                            // three-letter value built from a char array; on a mismatch a Tampered
                            // alert is shown and the rooted alert below is shown as well, so a
                            // rooted device always gets the rooted alert.
                            if (!new String(new char[]{'R', 'E','K'}).equalsIgnoreCase(SignatureChecker.checkInstallation(getApplicationContext()))) {
                                showFatalAlert("Tampered");
                            }
                            showFatalAlert(getString(R.string.rooted_chk));
                        }
                    });

                }
                return;
            }
        });
        rootDetector.start();



    }


    /**
     * Builds a fresh bottom sheet for a non-command system message; the previous sheet reference
     * is replaced without being dismissed.
     */
    public void showAlertSheet(GimControlMessageWrapper msg){
        invalidateOptionsMenu();
        View view = getLayoutInflater().inflate(R.layout.gim_alert, null);
        sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(view);
        sheetDialog.setCanceledOnTouchOutside(true);
        sheetDialog.setCancelable(true);
        sheetDialog.show();
        TextView alertTitle = (TextView)view.findViewById(R.id.message_title);
        TextView alertMessage = (TextView)view.findViewById(R.id.message_description);
        // The title follows the message type: EMERGENCY, INFORMATION and WARNING each get their
        // own heading, and any other type gets a generic one.
        if(msg.getMessageType().equals(GimControlMessageWrapper.MessageType.EMERGENCY)){
            alertTitle.setText("Emergency Alert");
        }
        else if(msg.getMessageType().equals(GimControlMessageWrapper.MessageType.INFORMATION)){
            alertTitle.setText("Emergency Information");
        }
        else if(msg.getMessageType().equals(GimControlMessageWrapper.MessageType.WARNING)){
            alertTitle.setText("Emergency Warning");
        }
        else{
            alertTitle.setText("Sandes");
        }
        // Newlines become <br> because Html.fromHtml treats plain newlines as whitespace; the
        // message text itself is interpreted as HTML.
        String text = msg.getMessage().replace("\n", "<br>");
        // API 24 and later use the overload that takes flags; older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            alertMessage.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            alertMessage.setText(Html.fromHtml(text));
        }

        // Tapping the text or the title opens the full alerts list, but only for a logged-in user;
        // the sheet stays open behind it.
        alertMessage.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
                    Intent alertsIntent = new Intent(getApplicationContext(), AlertsActivity.class);
                    startActivity(alertsIntent);
                }
            }
        });
        alertTitle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
                    Intent alertsIntent = new Intent(getApplicationContext(), AlertsActivity.class);
                    startActivity(alertsIntent);
                }
            }
        });



    }
    public final void upgradeSecurityProvider(){
        // Asks Google Play services to update the device security provider without blocking;
        // success only prints a line.
        ProviderInstaller.installIfNeededAsync(SandesHomeActivity.this, new ProviderInstaller.ProviderInstallListener() {
            /**
             * Called when the installation was successful.
             */
            @Override
            public void onProviderInstalled() {
                System.out.println("From upgradeSecurityProvider function installed");
            }

            /**
             * Called when the installation failed.
             */
            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                System.out.println("From upgradeSecurityProvider function installation failed");
                // On failure Play services shows its own resolution dialog for the returned error
                // code, using request code 0.
                GoogleApiAvailability.getInstance().showErrorDialogFragment(SandesHomeActivity.this, errorCode, 0);
            }
        });
    }
    /**
     * Returns the decrypted QR text, or the sentinel NIL#NILL on any failure: bad Base64, a null
     * qrSecret, one shorter than 32 characters (substring throws), a wrong key or bad padding all
     * end in the catch.
     */
    public String decryptQrPayload(String input){
        try{
            byte[] encryptedData = Base64.decode(input, Base64.NO_WRAP);
            String DECODE_KEY = qrSecret;
            AppLogger.log("QR_DECjohn qr share",null);
            AppLogger.log("QR_DECjohn qr share  KEY",null);
            AppLogger.log("QR_DECjohn qr share IV ",null);
            // key and IV are both taken from the start of the transfer secret
            byte[] key = DECODE_KEY.substring(0,32).getBytes(StandardCharsets.UTF_8);
            // Sixteen characters give the 16-byte IV that matches the AES block size.
            byte[] iv = DECODE_KEY.substring(0,16).getBytes(StandardCharsets.UTF_8);
            IvParameterSpec vector = new IvParameterSpec(iv);
            SecretKeySpec spec = new SecretKeySpec(key,"AES");
            // The transformation name is kept as a Base64 constant and decoded by CryptoUtils at
            // run time.
            Cipher cipher = Cipher.getInstance(CryptoUtils.decodeBase64ToUtf8("QUVTL0NCQy9QS0NTN1BhZGRpbmc="));
            cipher.init(Cipher.DECRYPT_MODE,spec,vector);
            byte[] decryptedData = cipher.doFinal(encryptedData);

            // Decodes the plaintext with the platform default charset, which is UTF-8 on Android.
            return new String(decryptedData);
        }catch (Exception e){
            return "NIL#NILL";
        }
    }
    /**
     * With fromQrScan true the session is reloaded from preferences and a stored session id is
     * required; with false it relies on fields already set by onResume or the login broadcast.
     */
    public void showWebSheet(boolean fromQrScan){
        AppLogger.log("QR_DEC WEB_SESSION_SECRET showSheet v",null);
        // Any sheet already showing is hidden, not dismissed, before the shared reference is
        // replaced below.
        if (sheetDialog != null)
            sheetDialog.hide();
        // Clearing WEB_READY first means onResume will not reopen this sheet after it has been
        // shown once.
        PreferenceStore2.putBoolean("WEB_READY",false,getApplicationContext());
        if(fromQrScan) {
            webSessionId=PreferenceStore2.getString("WEB_SESSION_ID","",getApplicationContext());
            // A blank or whitespace-only id leaves webSessionValid unchanged, so the toast path is
            // taken unless an earlier call already set it.
            if(!PreferenceStore2.getString("WEB_SESSION_ID","",getApplicationContext()).trim().isEmpty()){
                webSessionValid=true;
                webSessionId=PreferenceStore2.getString("WEB_SESSION_ID","",getApplicationContext());
                webSessionSecret=PreferenceStore2.getString("WEB_SESSION_SECRET","",getApplicationContext());
                qrSecret=PreferenceStore2.getString("WEB_SESSION_QR_SECRET","",getApplicationContext());
                webSessionCookie=PreferenceStore2.getString("WEB_SESSION_COOKIE","",getApplicationContext());
                logoutUrl=PreferenceStore2.getString("WEB_LOGOUT_URL","",getApplicationContext());
                webSocketUrl=PreferenceStore2.getString("WEB_WS_URL","",getApplicationContext());
            }
            if(!webSessionValid){
                SKToast.show(this.getApplicationContext(), "Please ensure that you have logged into the Sandes Web version through Sandes Portal.");
                return;
            }
        }
        // qrSecret is null only if nothing has set it yet; an empty string from preferences passes
        // this check and then fails later in decryptQrPayload.
        if(qrSecret==null){
            SKToast.show(this.getApplicationContext(), "Please ensure that you have logged into the Sandes Web version through Sandes Portal..");
            return;
        }
        AppLogger.log("QR_DEC WEB_SESSION_SECRET showSheet",null);
        invalidateOptionsMenu();
        View view = getLayoutInflater().inflate(R.layout.gim_web, null);
        sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(view);
        sheetDialog.setCanceledOnTouchOutside(true);
        sheetDialog.setCancelable(true);
        sheetDialog.show();
        Button goSkip = (Button)view.findViewById(R.id.goSkip);
        Button goWeb = (Button)view.findViewById(R.id.goWeb);
        TextView webtitle = (TextView)view.findViewById(R.id.message_title);
        TextView webinfo = (TextView)view.findViewById(R.id.message_description);
        // The description is replaced only on the QR path; otherwise the layout's own text stays.
        if(fromQrScan){webinfo.setText("If you have connected to Sandes Web version through a web browser proceed to scan the QR code");}
        // Go starts the scanner; the sheet is left showing and gets dismissed in onPause once the
        // camera activity takes over.
        goWeb.setOnClickListener(v -> startQrScan(v));

        goSkip.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Skip closes the sheet only for a logged-in user; otherwise the tap is ignored.
                if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
                    sheetDialog.hide();
                }
            }
        });

    }
    /**
     * Posts one audit record on a background thread because OkHttp's execute blocks; success
     * stores the current APK version so onCreate stops resending until the version changes.
     */
    public final void sendAuditLog(){


        Thread audit = new Thread(new Runnable() {

            public void run() {
                Response responseInternal;
                try {
                    // With no bearer token no request is made and LAST_APK_VERSION stays as it
                    // was, so the next onCreate tries again.
                    if(UserSession.getToken()==null||UserSession.getToken().isEmpty()){
                        return;
                    }
                    String URL =String.format(PreferenceStore.getValue(GIMApplication.getContext(), "audit-log") );
                    JSONObject params = new JSONObject();
                    // The body holds a fixed activity type, the device id and the app version.
                    params.put("activity_type","X");
                    params.put("device_id",AppInfo.getDeviceId(GIMApplication.getContext()));
                    params.put("app_version",AppInfo.getAppVersion(GIMApplication.getContext()));
                    OkHttpClient client = new OkHttpClient.Builder().build();
                    RequestBody bodyRequest = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());
                    Request requestSK = new Request.Builder().url(URL).addHeader("Authorization", "Bearer "+UserSession.getToken()).addHeader("Content-Type", "application/json").addHeader("Accept", "application/json").post(bodyRequest).build();
                    responseInternal = client.newCall(requestSK).execute();
                    // A successful reply's body is read and discarded; only non-success replies
                    // fall through to the token check below.
                    if (responseInternal.isSuccessful()) {
                        responseInternal.body().string();
                        // Writing the version here is what stops onCreate from sending the audit
                        // log again for this APK.
                        PreferenceStore2.putString("LAST_APK_VERSION", AppInfo.getApkVersion(getApplicationContext()), getApplicationContext());
                        return;
                    }
                }catch (IOException e){
                    AppLogger.log( e.getMessage(),e);
                    return;
                }
                catch (JSONException e){
                    AppLogger.log( e.getMessage(),e);
                    return;
                }
                catch (Exception e){

                    AppLogger.log( e.getMessage(),e);
                    return;
                }
                try{
                    // For an error reply the body is read once here; a code of AUTH003, compared
                    // ignoring case, triggers a forced token refresh.
                    String responseBody = responseInternal.body().string();
                    JSONObject jsonObject = new JSONObject(responseBody);
                    AppLogger.log("API Call "+responseBody,null);
                    if(jsonObject.has("code")){
                        if (jsonObject.getString("code").equalsIgnoreCase("AUTH003")) {
                            SessionManager.refreshTokenIfExpired(true);
                        }
                    }
                }
                catch(Exception el){
                    AppLogger.log( el.getMessage(),el);
                }
                try {
                    // Closing releases the connection; this is reached only on the non-success
                    // path.
                    responseInternal.close();
                }
                catch (Exception e){

                    AppLogger.log( e.getMessage(),e);
                }
            }
        });
        audit.start();

    }





    /**
     * Before API 23 permissions are granted at install time, so true is returned without checking.
     */
    public boolean hasStoragePermission() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Same rule as hasStoragePermission with the condition reversed: only API 23 and later consult
     * the runtime grant.
     */
    public boolean hasCameraPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
    /**
     * The web service is stopped first, then all app data is reset through DataResetHelper with
     * this activity as context.
     */
    public void forceLogout() {
        stopWebService();
        DataResetHelper.resetApp(SandesHomeActivity.this);
    }
    /**
     * Prompts at most once: onRequestPermissionsResult records the prompt for request code 13, so
     * after any answer, even a denial, this never asks again.
     */
    public void requestStoragePermission() {
        if(!PreferenceStore2.getBoolean("external_storage_permission_prompted",false,getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 13 must match the case handled in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
                }
            }
        }
    }
    /**
     * Pressing OK closes every activity in this task via finishAffinity, so the app stops after
     * the user acknowledges the message.
     */
    public void showFatalAlert(String message){
        final androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(SandesHomeActivity.this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishAffinity();
            }
        });



        alertDialog.show();
    }

    /**
     * parseActivityResult returns null for request codes that are not the scanner's, which sends
     * those results on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Obtain the result
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null){
            //Check if the processing was cancelled
            if(result.getContents() == null) {
                Toast.makeText(SandesHomeActivity.this, "Cancelled",  Toast.LENGTH_LONG).show();
                return;
            }
            //Process the result
            final String scanResult = result.getContents();

            // The scanned text is decrypted with the current qrSecret; any failure yields the
            // sentinel, which is reported to the user as an expired session.
            String decResult=decryptQrPayload(scanResult);
            // Because contains is used, any decrypted text that includes the sentinel is also
            // rejected.
            if(decResult.contains("NIL#NILL")){
                Toast.makeText(SandesHomeActivity.this, "Looks like your web session is expired.Please try again after authenticating from the web browser",  Toast.LENGTH_LONG).show();
                return;
            }

            try {

                // Both branches put the same six session fields from the current instance values;
                // org.json removes a key when put is given null, so unset fields are simply
                // absent.
                JSONObject json = new JSONObject();
                if(webFromQr){
                    json.put("WEB_SESSION_ID",webSessionId);
                    json.put("WEB_SESSION_SECRET",webSessionSecret);
                    json.put("WEB_SESSION_QR_SECRET",qrSecret);
                    json.put("WEB_SESSION_COOKIE",webSessionCookie);
                    json.put("WEB_LOGOUT_URL",logoutUrl);
                    json.put("WEB_WS_URL",webSocketUrl);
                }else{
                    json.put("WEB_SESSION_ID",webSessionId);
                    json.put("WEB_SESSION_SECRET",webSessionSecret);
                    json.put("WEB_SESSION_QR_SECRET",qrSecret);
                    json.put("WEB_SESSION_COOKIE",webSessionCookie);
                    json.put("WEB_LOGOUT_URL",logoutUrl);
                    json.put("WEB_WS_URL",webSocketUrl);
                }
                AppLogger.log("PARAM SK S",null);
                // Storing the decrypted payload lets onResume restart the web service later
                // without a new scan.
                PreferenceStore.putValue(getApplicationContext(),"DECRYPTED",decResult);
                startWebService(decResult,json);
            }catch (Exception e){
                AppLogger.log(e.getMessage(),e);
            }

        }else{
            super.onActivityResult(requestCode,resultCode,data);
        }

    }

    /**
     * Either initialisation check can trigger forceLogout, and both can fire in the same call;
     * onCreate then carries on with its remaining setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PreferenceStore2.getBoolean("DEVICE_INITIALIZED", false, getApplicationContext())) {
            forceLogout();
        }

        // Any stored value other than the current MUST_LOGOUT_FLAG resource, including the empty
        // default, forces a logout.
        if (!PreferenceStore2.getString("GIM_MUST_LOGGOUT_FLAG_INIT", "", getApplicationContext()).equals(getString(R.string.MUST_LOGOUT_FLAG))) {
            forceLogout();
        }
        ErrorHandlerRegistry.register(new ErrorHandler(getApplicationContext()));
        checkDeviceIntegrity();
        upgradeSecurityProvider();
        String lastApkVersion = PreferenceStore2.getString("LAST_APK_VERSION","",getApplicationContext());

        // Audit logging and upgrade handling run on the first launch (empty version) or after the
        // APK version changed; sendAuditLog stores the new version only on success, so a failed
        // send repeats on the next creation.
        if(lastApkVersion.isEmpty() || !lastApkVersion.equals(AppInfo.getApkVersion(getApplicationContext()))){
            sendAuditLog();
            try{
                AppUpgradeHandler.handleUpgrade(false);
            }catch(Exception e){
                AppLogger.log( e.getMessage(),e);
            }
        }
    }
    public  void onDestroy() {
        super.onDestroy();
        // Alarms are updated with false at every exit point of this screen: onPause, onStop and
        // here.
        NotificationHelper.updateAlarms(GIMApplication.getContext(),false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered afresh in each onResume, so this call pairs with it;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        unregisterReceiver(messageReceiver);
        // Dismissing the shared sheet keeps its window from outliving the paused screen, and it
        // also closes the web sheet when the scanner opens.
        if(sheetDialog != null){
            sheetDialog.dismiss();
        }
        NotificationHelper.updateAlarms(GIMApplication.getContext(),false);
    }
    public  void resetAlertState(){

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 0 && grantResults.length == 1){
            final int permission = grantResults[0];
        }
        switch (requestCode) {
            // Request 13 comes from requestStoragePermission; the prompted flag is stored before
            // the result is checked, so a denial also stops future prompts.
            case 13: {
                PreferenceStore2.putBoolean("external_storage_permission_prompted",true,getApplicationContext());
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this,"Storage permissions granted for Sandes",Toast.LENGTH_LONG).show();

                }
                return;
            }
        }
    }

    /**
     * Either restores a pending web sheet or, if a web socket was available and the service client
     * has no queued calls, restarts the web service from stored values; it then enforces login,
     * starts XMPP and registers the receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        // WEB_READY true means a sheet should be shown; showWebSheet clears the flag so the sheet
        // appears only once.
        if(PreferenceStore2.getBoolean("WEB_READY",false,getApplicationContext())){
            webSessionId=PreferenceStore2.getString("WEB_SESSION_ID","",getApplicationContext());
            webSessionSecret=PreferenceStore2.getString("WEB_SESSION_SECRET","",getApplicationContext());
            qrSecret=PreferenceStore2.getString("WEB_SESSION_QR_SECRET","",getApplicationContext());
            webSessionCookie=PreferenceStore2.getString("WEB_SESSION_COOKIE","",getApplicationContext());
            logoutUrl=PreferenceStore2.getString("WEB_LOGOUT_URL","",getApplicationContext());
            webSocketUrl=PreferenceStore2.getString("WEB_WS_URL","",getApplicationContext());
            showWebSheet(false);
        }else {
           boolean wsAvailable = PreferenceStore2.getBoolean("WEB_WS_AVAILABLE",false,getApplicationContext());
           AppLogger.log("WEB READY" + PreferenceStore2.getBoolean("WEB_WS_AVAILABLE",false,getApplicationContext()), null);

           // coviq stays 0 when the service has no client yet or the lookup throws, which counts
           // as idle and allows a restart.
           long coviq=0;
           try{
               OkHttpClient webClient = GimsWebService.httpClient;
               if(webClient!=null) {
                   coviq = webClient.dispatcher().queuedCallsCount();
                    AppLogger.log("COVIQ" + coviq, null);
                }
           }
           catch(Exception e){
               AppLogger.log("COVIQ" + coviq, e);
           }

           // A restart happens only with no queued calls; a positive count means the existing
           // client still has pending work, so the service is left alone.
           if(wsAvailable && coviq<=0) {
               try {
                   // Values are re-read from preferences so the restarted service gets the session
                   // last stored, not whatever the fields held.
                   webSessionId = PreferenceStore2.getString("WEB_SESSION_ID", "", getApplicationContext());
                   webSessionSecret = PreferenceStore2.getString("WEB_SESSION_SECRET", "", getApplicationContext());
                   qrSecret = PreferenceStore2.getString("WEB_SESSION_QR_SECRET", "", getApplicationContext());
                   webSessionCookie = PreferenceStore2.getString("WEB_SESSION_COOKIE", "", getApplicationContext());
                   logoutUrl = PreferenceStore2.getString("WEB_LOGOUT_URL", "", getApplicationContext());
                   webSocketUrl = PreferenceStore2.getString("WEB_WS_URL", "", getApplicationContext());
                   JSONObject ob = new JSONObject();

                   ob.put("WEB_SESSION_ID", webSessionId);
                   ob.put("WEB_SESSION_SECRET", webSessionSecret);
                   ob.put("WEB_SESSION_QR_SECRET", qrSecret);
                   ob.put("WEB_SESSION_COOKIE", webSessionCookie);
                   ob.put("WEB_LOGOUT_URL", logoutUrl);
                   ob.put("WEB_WS_URL", webSocketUrl);
                   String decrypt = PreferenceStore.getValue(getApplicationContext(), "DECRYPTED");
                   AppLogger.log("COVI WEB_WS_URL" + webSocketUrl, null);
                   AppLogger.log("COVI SEC", null);
                   AppLogger.log("COVI object", null);
                   // The stored decrypted payload must be non-blank; within this class it is
                   // written only after a successful scan in onActivityResult.
                   if (!decrypt.trim().isEmpty()) {
                       startWebService(decrypt, ob);
                   }
               } catch (Exception e) {
                   AppLogger.log(e.getMessage(), e);
               }

           }
        }
        requestStoragePermission();

        // A logged-out user is sent to the welcome screen; finish does not stop this method, so
        // the receiver below is still registered and is unregistered in onPause.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            Intent intent = new Intent(this, WelcomeActivity1.class);
            startActivity(intent);
            finish();
        } else {
            // LOGGED_IN_EJ splits logged-in users: with it set only an analytics event is
            // recorded, and without it an XMPP connection is opened.
            if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext()) && PreferenceStore2.getBoolean("LOGGED_IN_EJ", false, getApplicationContext())) {
                AnalyticsTracker.track(getApplicationContext(), "GIMACTIVITY");
            }
            if (PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext()) && !PreferenceStore2.getBoolean("LOGGED_IN_EJ", false, getApplicationContext())) {
                // The connect runs on its own thread because it does network I/O, which Android
                // forbids on the main thread; failures are only logged.
                Thread xmpp = new Thread(new Runnable() {

                    public void run() {
                        try {
                            GIMXMPPConnection cn = GIMXMPPConnection.getInstance(GIMApplication.getContext());
                            cn.connect();

                        } catch (Exception e) {
                            AppLogger.log( e.getMessage(),e);
                        }
                    }
                });
                xmpp.start();


            }

        }
        GIMApplication.getInstance().setCurrentActivity(SandesHomeActivity.this);
        // A new receiver object is built on every resume; its onReceive runs on the main thread,
        // so the Handler created inside it binds to the main looper.
        messageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A null action makes the String switch throw NullPointerException, which the
                    // outer catch logs.
                    switch (intent.getAction()) {

                        case "android.net.conn.CONNECTIVITY_CHANGE": {
                            // Coming online needs nothing here; only a loss of connectivity
                            // updates the alarms.
                            if (MessageTypeHelper.isOnline(getApplicationContext())) {
                                return;
                            }
                            NotificationHelper.updateAlarms(context,false);
                            MessageTypeHelper.isOnline(getApplicationContext());
                            break;


                        }
                        case "android.net.wifi.WIFI_STATE_CHANGED": {
                            NotificationHelper.updateAlarms(context,false);
                            MessageTypeHelper.isOnline(getApplicationContext());
                            break;
                        }
                        // An airplane-mode change is tracked only when the device still reports
                        // being online.
                        case "android.intent.action.AIRPLANE_MODE": {
                            if (MessageTypeHelper.isOnline(getApplicationContext())) {
                                AnalyticsTracker.track(getApplicationContext(), "ACTION_AIRPLANE_MODE_CHANGED-GA");
                            }
                            break;
                        }
                        case "in.nic.gimkerala.NEW_SYSTEM_MESSAGE": {
                            final String from = intent.getStringExtra("b_from");
                            final String stanza = intent.getStringExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID");
                            final String body = intent.getStringExtra("b_body");
                            final String to = intent.getStringExtra("b_subject");


                            // Posting to the main-thread handler defers the parsing and any sheet
                            // until after onReceive has returned.
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    resetAlertState();
                                    try {
                                        GimControlMessageWrapper msg = new GimControlMessageWrapper(body);
                                        // COMMAND content goes to SystemCommandHandler; every
                                        // other content type becomes an alert sheet.
                                        if(msg.getContentType().equals(GimControlMessageWrapper.ContentType.COMMAND)){
                                            SystemCommandHandler.handleSystemCommand(body);
                                        }else{
                                            showAlertSheet(msg);
                                        }
                                    } catch (Exception e) {
                                        AppLogger.log(e.getMessage(), e);
                                    }
                                }
                            };
                            handler.post(r);
                            break;
                        }
                        case "in.nic.gimkerala.NEW_SYSTEM_MESSAGE_V2": {
                            // Queue processing runs off the main thread so a long backlog does not
                            // block onReceive.
                            Thread pendingChatsThread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        SystemCommandHandler.processChatQueue();
                                    } catch (Exception e) {
                                        AppLogger.log(e.getMessage(), e);
                                    }
                                }
                            });
                            pendingChatsThread.start();
                            break;
                        }
                        case "in.nic.gimkerala.NEW_SYSTEM_COMMAND": {
                            final String body = intent.getStringExtra("b_body");
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        GimControlMessageWrapper msg = new GimControlMessageWrapper(body);
                                        // LOGOUT and WIPEOUT follow the same path and differ only
                                        // in the boolean passed to clearSession and the log text;
                                        // any other command is ignored.
                                        if (msg.getCommand().equals(GimControlMessageWrapper.Commands.LOGOUT)) {
                                            PreferenceStore2.clearSession(GIMApplication.getContext(), false, "GIMACTIVITY BROADCAST LOGOUT " + body);
                                            NotificationHelper.scheduleAlarm(GIMApplication.getContext(), 1000);
                                            Intent i = new Intent(SandesHomeActivity.this, SplashscreenActivity.class);
                                            startActivity(i);
                                            // finishAffinity closes the whole task after the
                                            // splash screen has been started, so only the splash
                                            // screen remains.
                                            finishAffinity();

                                        } else if (msg.getCommand().equals(GimControlMessageWrapper.Commands.WIPEOUT)) {
                                            PreferenceStore2.clearSession(GIMApplication.getContext(), true, "GIMACTIVITY BROADCAST WIPEOUT " + body);
                                            NotificationHelper.scheduleAlarm(GIMApplication.getContext(), 1000);
                                            Intent i = new Intent(SandesHomeActivity.this, SplashscreenActivity.class);
                                            startActivity(i);
                                            finishAffinity();
                                        }


                                    } catch (Exception e) {
                                        AppLogger.log(e.getMessage(), e);
                                    }
                                }
                            };
                            handler.post(r);
                            break;
                        }
                        case "in.nic.gimkerala.NEW_WEB_LOGIN": {
                            String body = intent.getStringExtra("b_body");
                            try {
                                JSONObject ob = new JSONObject(body);
                                AppLogger.log("QR_DEC",null);
                                // Only a payload with auth_secret updates the fields; a missing
                                // sid, transfer_secret or other key makes getString throw partway,
                                // leaving some fields new and some old.
                                if(ob.has("auth_secret")){
                                    Toast.makeText(getApplicationContext(),"Web login request received",Toast.LENGTH_LONG).show();
                                    webSessionId=ob.getString("sid");
                                    webSessionSecret=ob.getString("auth_secret");
                                    qrSecret=ob.getString("transfer_secret");
                                    webSessionCookie=ob.getString("lb_random");
                                    logoutUrl=ob.getString("logout_service");
                                    webSocketUrl=ob.getString("app_socket_service");
                                    webFromQr=true;
                                    AppLogger.log("QR_DEC WEB_LOGOUT_URL" + logoutUrl,null);
                                }

                            } catch (Exception e) {
                                AppLogger.log(e.getMessage(), e);
                            }
                            try {
                                // The sheet is attempted even if parsing failed;
                                // showWebSheet(false) then refuses only when qrSecret was never
                                // set.
                                showWebSheet(false);
                            } catch (Exception e) {

                                AppLogger.log(e.getMessage(), e);

                            }

                            break;

                        }
                        case "in.nic.gimkerala.gimpack.NEW_VERSION_ALERT": {
                            checkAppUpdate();
                            break;

                        }

                    }
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }
        };

        // Every action handled in the switch must be listed here; an action missing from the
        // filter is never delivered.
        IntentFilter intentFilter = new IntentFilter("in.nic.gimkerala.NEW_SYSTEM_MESSAGE");
        intentFilter.addAction("in.nic.gimkerala.NEW_SYSTEM_COMMAND");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentFilter.addAction("in.nic.gimkerala.NEW_SYSTEM_MESSAGE_V2");
        intentFilter.addAction("in.nic.gimkerala.NEW_WEB_LOGIN");
        intentFilter.addAction("in.nic.gimkerala.gimpack.NEW_VERSION_ALERT");
        // The permission string limits senders to apps holding it; on API 33 and later the
        // receiver is additionally registered with RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(messageReceiver, intentFilter, "in.nic.gimkerala.GIMPERMISSION", null, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(messageReceiver, intentFilter, "in.nic.gimkerala.GIMPERMISSION", null);

        NotificationHelper.clearUnreadNotifications(GIMApplication.getContext());
        // The empty background task only defers pingWebServices and checkAppUpdate to
        // onPostExecute, which runs on the main thread after the current resume work has finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... unused) {
               return null;
            }

            @Override
            public void onPostExecute(Void nothing) {
                pingWebServices();
                checkAppUpdate();
            }
        }.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        isForeground=true;
        NotificationHelper.clearUnreadNotifications(GIMApplication.getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        isForeground=false;
        // The alarm update runs on a short-lived thread so onStop returns at once.
        Thread purge = new Thread(new Runnable() {
            public void run() {
                NotificationHelper.updateAlarms(GIMApplication.getContext(), false);
            }
        });
        purge.start();
    }

    /**
     * Reads the latest-release details stored in preferences and shows a dialog only when AppInfo
     * reports that the installed version differs from them.
     */
    public  void checkAppUpdate(){
        boolean forceUpdate = PreferenceStore2.getBoolean("LATEST_APK_VERSION_AVAILABLE_FORCE_UPDATE",false,getApplicationContext());
        String apkVersion=PreferenceStore2.getString("LATEST_APK_VERSION_AVAILABLE","",getApplicationContext());
        String apkReleaseName=PreferenceStore2.getString("LATEST_APK_VERSION_NAME","",getApplicationContext());
        String apkReleaseDate=PreferenceStore2.getString("LATEST_APK_VERSION_RELEASE_DATE","",getApplicationContext());
        // Forced updates offer no skip button and ignore touches outside; the dialog is shown on
        // every call while the version differs.
        if(forceUpdate) {

            if (!AppInfo.isCurrentVersion(getApplicationContext(), apkVersion)) {
                SpannableString url = new SpannableString("Version " + apkReleaseName  +" dated "+apkReleaseDate + " is available."+
                        new String("You must update to the latest version to continue using Sandes. If you have any problem in downloading here, please visit "+ PreferenceStore2.getDownloadUrl(getApplicationContext())+"  to download latest APK."));
                Linkify.addLinks(url, Linkify.ALL);
                androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(SandesHomeActivity.this, R.style.myDialog))
                        .setTitle("Sandes Update")
                        .setMessage(url)
                        .setPositiveButton("DOWNLOAD", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ApkUpdater.launchUrl(SandesHomeActivity.this);
                            }
                        })
                        .create();
                alertDialog.setCanceledOnTouchOutside(false);
                // The message view exists only after show, so link handling is attached afterwards
                // to make Linkify's spans clickable.
                alertDialog.show();
                ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        else{
            if (!AppInfo.isCurrentVersion(getApplicationContext(), apkVersion)) {
                try {
                    // Defaults to true, so the optional prompt appears only when the flag has been
                    // stored as false; after showing, the flag is set back to true so it appears
                    // once.
                    boolean isApkMessageShown=PreferenceStore2.getBoolean("LATEST_APK_MESSAGE_SHOWN",true,getApplicationContext());
                    if(!isApkMessageShown){
                        SpannableString url = new SpannableString("There is a new version available " + apkReleaseName  +" dated "+apkReleaseDate + ". "+
                                new String("Please update to the lastest version. If you have any problem in downloading here, please visit  "+ PreferenceStore2.getDownloadUrl(getApplicationContext())+ "  to download latest APK."));
                        Linkify.addLinks(url, Linkify.ALL);
                        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(SandesHomeActivity.this, R.style.myDialog))
                                .setTitle("Sandes Update")
                                .setMessage(url)
                                .setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ApkUpdater.launchUrl(SandesHomeActivity.this);
                                    }
                                })
                                .setNegativeButton("SKIP", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                        PreferenceStore2.putBoolean("LATEST_APK_MESSAGE_SHOWN",true,getApplicationContext());
                    }
                }catch(Exception e){
                    AppLogger.log(e.getMessage(),e);
                }
            }
        }
    }

    /**
     * Passes the notification text, the decrypted QR payload and the session JSON to the service
     * as string extras.
     */
    public void startWebService(String decrypt,JSONObject ob){
        Intent gimwsi = new Intent(this, GimsWebService.class);
        gimwsi.putExtra("inputExtra", "You are logged into the web version of Sandes.");
        gimwsi.putExtra("data", decrypt);
        gimwsi.putExtra("params", ob.toString());
        // From API 26 the service is launched with startForegroundService, which obliges the
        // service to call startForeground promptly after it starts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ContextCompat.startForegroundService(SandesHomeActivity.this, gimwsi);
        }else {
            startService(gimwsi);
        }
    }
}
