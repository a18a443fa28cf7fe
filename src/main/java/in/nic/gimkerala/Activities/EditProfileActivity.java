/*
 * Lets a logged-in user view and edit their profile: name, gender, date of birth, photo, and the
 * email, mobile and country code held in stored preferences. Each onResume runs LoadProfileTask,
 * which reads the saved profile off the main thread, fills the views and locks the contact fields
 * according to the registration mode. A photo edit goes through a circular crop activity, and the
 * result is Base64-encoded into photoBase64, which both the loader and the upload check. Save
 * validates the birth date and runs UpdateProfileTask, which posts the form as JSON, stores the
 * returned profile and closes the screen on success. Both tasks share one progress dialog.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.canhub.cropper.CropImage;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.core.AppLogger;
import app.core.PreferenceStore2;
import com.bumptech.glide.load.model.GlideUrl;
import app.core.BaseActivity;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.CountryCodeDialogFragment;
import app.core.DataResetHelper;
import java.text.SimpleDateFormat;
import app.core.DefaultRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.model.LazyHeaders;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.core.ProgressDialogFragment;
import okhttp3.MediaType;
import app.core.PreferenceStore;
import okhttp3.RequestBody;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.SessionManager;
import app.core.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the country code callback so a CountryCodeDialogFragment can report its choice back
 * to this screen.
 */
public class EditProfileActivity extends BaseActivity implements CountryCodeDialogFragment.OnCountryCodeSelectedListener {

    public Toolbar toolbar;
    public TextView phoneEditButton, emailEditButton, countryCodeText, mobileText, emailText;
    /**
     * One dialog instance is shown by whichever task starts and is dismissed in that task's
     * onPostExecute.
     */
    public ProgressDialogFragment progressDialog = new ProgressDialogFragment();
    public EditText nameInput, dobInput, genderInput;
    /**
     * loadSavedProfile fills these values. The gender menu overwrites gender. photoBase64 stays
     * empty until a crop succeeds, and both the remote photo load and the upload treat empty as no
     * new photo.
     */
    public String name, email, mobile, photoUrl, photoBase64 = "", dob, gender, countryCode, registrationMode;
    public DatePickerDialog datePickerDialog;
    /**
     * Set when the photo button opens the cropper and cleared once the preview is drawn, so only a
     * crop started from this screen updates the image view.
     */
    public boolean photoPicked = false;

    // Static method for transparent status bar
    public static void applyTransparentStatusBar(Activity activity) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 21) {
            final Window window = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            // This flag is needed for the status and navigation bar colours set below to take
            // effect. With a transparent status bar, the window background gradient shows through
            // behind it.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            window.setBackgroundDrawable(background);
        }
    }

    /**
     * Re-encodes the bitmap as JPEG at full quality and returns it as Base64 text with the default
     * flags. The preview decodes it with Base64.DEFAULT again, so both sides agree on the format.
     */
    public final String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Runs on the LoadProfileTask background thread and copies each stored profile value into the
     * fields, with empty strings as defaults. It returns the fixed result "success", so
     * onPostExecute always takes its fill-in branch.
     */
    public final String loadSavedProfile() {

        registrationMode = PreferenceStore2.getString("GIM_PROFILE_REGISTRATION_MODE", "", getApplicationContext());
        email = PreferenceStore2.getString("GIM_PROFILE_EMAIL", "", getApplicationContext());
        countryCode = PreferenceStore2.getString("GIM_PROFILE_MOBILE_COUNTRY_CODE", "91", getApplicationContext());
        mobile = PreferenceStore2.getString("GIM_PROFILE_MOBILE", "", getApplicationContext());
        PreferenceStore2.getString("GIM_PROFILE_AADHAAR", "", getApplicationContext());
        name = PreferenceStore2.getString("GIM_PROFILE_NAME","", getApplicationContext());
        gender = PreferenceStore2.getString("GIM_PROFILE_GENDER", "", getApplicationContext());
        photoUrl = PreferenceStore2.getString("GIM_PROFILE_PHOTO", "", getApplicationContext());
        dob = PreferenceStore2.getString("GIM_PROFILE_DOB", "", getApplicationContext());

        // A stored but empty country code also falls back to 91, so the country code view is never
        // blank after loading.
        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = "91";
        }
        return "success";

    }

    /**
     * Empties only the date view. The saved date changes only when Save posts the form, where an
     * empty date is sent as X.
     */
    public void clearDob(View view) {
        dobInput.setText("");
    }

    /**
     * Both contact editors open the same activity, told apart by the TYPE extra: E for email here,
     * M for mobile below. Changes made there are picked up when onResume reloads the profile.
     */
    public void editEmail(View view) {
        Intent intent = new Intent(getApplicationContext(), EditEmailMobileActivity.class);
        intent.putExtra("TYPE", "E");
        startActivity(intent);
    }

    public void editMobile(View view) {
        Intent intent = new Intent(getApplicationContext(), EditEmailMobileActivity.class);
        intent.putExtra("TYPE", "M");
        startActivity(intent);
    }
    /**
     * Clears only the view text. updateProfile then sends X for an empty email, or refuses the
     * save if the mobile is empty too.
     */
    public void deleteEmail(View view) {
        emailText.setText("");
    }
    public void deleteMobile(View view) {
        mobileText.setText("");
    }

    /**
     * Shows the picked code and closes the dialog held in pendingListener, when one has been
     * stored there.
     */
    @Override
    public void onCountryCodeSelected(String code) {
        this.countryCodeText.setText(code);
        if (pendingListener != null) {
            pendingListener.dismiss();
        }
    }

    /**
     * Holds the country code dialog to close after a selection; null means there is none to
     * dismiss.
     */
    public CountryCodeDialogFragment pendingListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 203: crop activity request, 204: crop error result
        if (requestCode == 203) {
            // parseResult turns the raw result intent into a CropResult, whose content URI points
            // at the cropped image.
            CropImageView.CropResult result = new CropImageContract().parseResult(resultCode, data);
            if (resultCode == RESULT_OK) {
                try {
                    // Use ContentResolver to open the cropped image stream
                    Uri uri = result.getUriContent();
                    // The crop asks for a 300 by 300 JPEG at quality 60, but encodeBitmapToBase64
                    // re-compresses the decoded bitmap at quality 100, so the uploaded bytes come
                    // from that second encoding.
                    Bitmap photoBitmap = BitmapFactory.decodeStream(
                            getContentResolver().openInputStream(uri));
                    photoBase64 = encodeBitmapToBase64(photoBitmap);
                    // photoBase64 is set even when photoPicked is false; the flag only gates the
                    // preview, which decodes the same string back to bytes for Glide.
                    if (photoPicked) {
                        photoPicked = false;
                        byte[] decodedString = Base64.decode(photoBase64, Base64.DEFAULT);
                        Glide.with(EditProfileActivity.this).asBitmap().load(decodedString).dontAnimate().
                                placeholder(R.drawable.user).into((ImageView) findViewById(R.id.img_photo));
                    }

                } catch (Exception e) {
                    // A missing URI or an unreadable stream ends here with the error logged, and
                    // photoBase64 keeps its previous value because the assignment never ran.
                    AppLogger.logError(e.getMessage(), e);
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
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
        setContentView(R.layout.activity_editprofile);
        toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
        getActionBarHelper().setDisplayHomeAsUpEnabled(true);
        getActionBarHelper().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));
        applyTransparentStatusBar(this);
        // A user who is not logged in is sent to the welcome screen and the whole task is
        // finished. The rest of onCreate still runs for this call.
        if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
            Intent intent1 = new Intent(getApplicationContext(), WelcomeActivity1.class);
            startActivity(intent1);
            this.finishAffinity();
        }
        try {
            genderInput = (EditText) findViewById(R.id.user_gender);
            // TYPE_NULL keeps the soft keyboard away, so gender and date are set only through the
            // popup menu and the date dialog.
            genderInput.setInputType(InputType.TYPE_NULL);
            genderInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(EditProfileActivity.this, findViewById(R.id.user_gender));
                    // Inflating popup menu from gender_select.xml file
                    popupMenu.getMenuInflater().inflate(R.menu.gender_select, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            genderInput.setText(menuItem.getTitle());
                            // Male maps to M and female to F. Any other menu item maps to T. These
                            // are the codes LoadProfileTask turns back into labels.
                            if (menuItem.getItemId() == R.id.male) {
                                gender = "M";
                            } else if (menuItem.getItemId() == R.id.female) {
                                gender = "F";
                            } else {
                                gender = "T";
                            }
                            return true;
                        }
                    });
                    // Showing the popup menu
                    popupMenu.show();
                }
            });

            phoneEditButton = (TextView) findViewById(R.id.edit_phone);
            emailEditButton = (TextView) findViewById(R.id.edit_email);

            countryCodeText = (TextView) findViewById(R.id.country_code);
            dobInput = (EditText) findViewById(R.id.user_dob);
            dobInput.setInputType(InputType.TYPE_NULL);

            dobInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the picker on the date already shown. Empty or malformed text throws
                    // ParseException, which is logged, and the calendar then stays at the current
                    // time.
                    Calendar calendar = Calendar.getInstance();
                    final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                        calendar.setTimeInMillis(dateFormatter.parse(dobInput.getText().toString()).getTime());
                    } catch (ParseException pe) {
                        AppLogger.logError(pe.getMessage(), pe);
                    }
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);

                    datePickerDialog = new DatePickerDialog(EditProfileActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    Calendar c = Calendar.getInstance();
                                    // Calendar months are zero-based like the picker's, so the
                                    // picked values go straight into set and are formatted back as
                                    // dd-MM-yyyy.
                                    c.set(year, monthOfYear, dayOfMonth);
                                    String date = dateFormatter.format(c.getTime());
                                    dobInput.setText(date);
                                }
                            }, year, month, day);
                    datePickerDialog.show();
                    // The latest selectable date is now minus 18 years. It is applied to the
                    // dialog's own picker after show.
                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.add(Calendar.YEAR, -18);
                    datePickerDialog.getDatePicker().setMaxDate(calendar2.getTimeInMillis());
                }
            });

            mobileText = (TextView) findViewById(R.id.mobile);
            emailText = (TextView) findViewById(R.id.user_email);
            nameInput = (EditText) findViewById(R.id.user_name);

            TextView occLink = (TextView) findViewById(R.id.occ_detail);
            occLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These checks use the mobile and email loaded from preferences, not the
                    // views. For example, a two-character mobile with an empty email shows the
                    // toast, while a ten-digit mobile passes.
                    if (mobile.length() <= 3 && email.length() <= 1) {
                        SKToast.show(EditProfileActivity.this, "Please update Mobile or email first!", SKToast.POSITION.CENTRE);
                        return;
                    }
                     Intent intent = new Intent(getApplicationContext(), OccDetailsActivity.class);
                    startActivity(intent);
                }
            });
            PreferenceStore2.getString("GIM_PROFILE_ACCOUNT_STATUS", "", getApplicationContext());

            TextView resLink = (TextView) findViewById(R.id.res_details);
            resLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mobile.length() <= 3 && email.length() <= 1) {
                        SKToast.show(EditProfileActivity.this, "Please update Mobile or email first!", SKToast.POSITION.CENTRE);
                        return;
                    }
                    Intent intent = new Intent(getApplicationContext(), ResidentialDetailsActivity.class);
                    startActivity(intent);
                }
            });

        } catch (Exception e) {
            // An exception during view setup is logged, and the steps after it in this block are
            // skipped, so their listeners stay unset.
            AppLogger.logError("Edit_profile: " + e.getMessage(), e);
        }

        findViewById(R.id.edit_photo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks that the next crop result should also refresh the on-screen photo.
                photoPicked = true;

                // Launch picture crop Activity
                CropImageOptions cropOptions = new CropImageOptions();
                // The cropper is fixed to a 1:1 oval with guidelines, resized exactly to 300 by
                // 300 and saved as JPEG quality 60. Request code 203 is the one onActivityResult
                // checks.
                cropOptions.cropShape = CropImageView.CropShape.OVAL;
                cropOptions.guidelines = CropImageView.Guidelines.ON;
                cropOptions.fixAspectRatio = true;
                cropOptions.aspectRatioX = 1;
                cropOptions.aspectRatioY = 1;
                cropOptions.outputRequestWidth = 300;
                cropOptions.outputRequestHeight = 300;
                cropOptions.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_EXACT;
                cropOptions.outputCompressFormat = Bitmap.CompressFormat.JPEG;
                cropOptions.outputCompressQuality = 60;
                startActivityForResult(new CropImageContract().createIntent(EditProfileActivity.this, new CropImageContractOptions(null, cropOptions)), 203);
            }
        });

        findViewById(R.id.saveChanges).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty date skips the check. A parsed date less than 365 days before now
                // blocks the save, and so does any future date, because its difference is
                // negative. For example, a date 200 days ago gives days 200, shows the toast and
                // returns. A date that fails to parse is logged and the save goes on.
                if (!dobInput.getText().toString().trim().isEmpty()) {
                    try {
                        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                        Date date = df.parse(dobInput.getText().toString());
                        Date curDate = new Date();
                        long diff = curDate.getTime() - date.getTime();
                        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                        if (days < 365) {
                            SKToast.show(EditProfileActivity.this, "Please correct your date of birth", SKToast.POSITION.TOP);
                            return;
                        }
                    } catch (ParseException pe) {
                        AppLogger.logError(pe.getMessage(), pe);
                    }
                }
                // updateProfile reads the views again, so any validation message it returns
                // appears in the failure toast.
                new UpdateProfileTask().execute("");
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar up arrow closes the screen. Other items go to the base class.
        final int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made in the email or mobile editor.
        new LoadProfileTask().execute("");

    }

    /**
     * Represents an asynchronous load task used to load profile.
     */
    public class LoadProfileTask extends AsyncTask<String, Integer, String> {

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // This dialog is dismissed in onPostExecute; UpdateProfileTask uses the same instance.
            progressDialog.show(getContextForDialog(), "Please wait...");
        }

        @Override
        public String doInBackground(String... params) {
            return loadSavedProfile();
        }

        @Override
        public void onPostExecute(String result) {
            if (result.equals("success")) {
                nameInput.setText(name);
                // Stored gender codes M, F and T become labels. Any other value, including empty,
                // leaves the field blank.
                String gendr = "";
                if(gender.equals("M")){
                    gendr = "Male";
                }else if(gender.equals("F")){
                    gendr = "Female";
                }else if(gender.equals("T")){
                    gendr = "Transgender";
                }
                ((EditText) findViewById(R.id.user_gender)).setText(gendr);
                mobileText.setText(mobile);
                countryCodeText.setText(countryCode);
                emailText.setText(email);
                // The value 01-01-0001 is treated as no date and shown as empty.
                if (dob.equals("01-01-0001")) {
                    dobInput.setText("");
                } else {
                    dobInput.setText(dob);
                }
                // The remote photo is fetched only when no cropped photo is pending, so resuming
                // after a crop does not replace the new preview with the server image.
                if (photoUrl != null && !photoUrl.isEmpty() && photoBase64.isEmpty()) {


                    // The request appends /original to the stored URL and sends the session's
                    // bearer token as a header.
                    GlideUrl photoGlideUrl = new GlideUrl(photoUrl + "/original",
                            new LazyHeaders.Builder()
                                    .addHeader("Authorization", "Bearer " + UserSession.getAccessToken())
                                    .build());
                    RequestOptions options = new RequestOptions();
                    options.placeholder(R.drawable.user); // Image to display while loading
                    options.error(R.drawable.user);
                    options.fallback(R.drawable.user);
                    // Loads through the application context with a centre crop and corners rounded
                    // by a radius of 20 pixels.
                    Glide.with(GIMApplication.getAppContext())
                            .load(photoGlideUrl)
                            .apply(new RequestOptions()
                                    .transform(new CenterCrop(), new RoundedCorners(20)))
                            .into((ImageView) findViewById(R.id.img_photo));
                }
                // Mode O hides both edit buttons. ES or E hides only the email button, and MS or M
                // hides only the phone button; any other mode keeps both. In every mode the
                // contact views and the country code are disabled, so they change only through the
                // editor activity.
                if (registrationMode.equals("O")) {
                    emailText.setEnabled(false);
                    mobileText.setEnabled(false);
                    countryCodeText.setEnabled(false);
                    countryCodeText.setClickable(false);
                    phoneEditButton.setVisibility(View.GONE);
                    emailEditButton.setVisibility(View.GONE);
                } else {
                    if (registrationMode.equals("ES") || registrationMode.equals("E")) {
                        emailEditButton.setVisibility(View.GONE);
                    } else if (registrationMode.equals("MS") || registrationMode.equals("M")) {
                        phoneEditButton.setVisibility(View.GONE);
                    }
                    emailText.setEnabled(false);
                    mobileText.setEnabled(false);
                    countryCodeText.setEnabled(false);
                    countryCodeText.setClickable(false);
                }
            }
            if (progressDialog !=null){
                // A failure while dismissing is logged rather than thrown out of onPostExecute.
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    AppLogger.logError(ex.getMessage(), ex);
                }
            }
        }

    }

    /**
     * Represents an asynchronous upload task used to update the profile.
     */
    public class UpdateProfileTask extends AsyncTask<String, Integer, String> {

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.show(getContextForDialog(),"Please wait...");
        }

        @Override
        public String doInBackground(String... params) {
            // I/O and JSON failures return the lowercase string error. Every other message comes
            // from updateProfile itself.
            try {
                return updateProfile();
            } catch (IOException | JSONException ex) {
                AppLogger.logError(ex.getMessage(), ex);
            }
            return "error";
        }

        @Override
        public void onPostExecute(String result) {
            // Only the exact string success closes the screen. Anything else is appended to the
            // failure toast, for example "Profile updation failed. Name cannot be empty".
            if (result.equals("success")) {
                SKToast.show(EditProfileActivity.this, "Profile updated!", SKToast.POSITION.TOP);
                finish();
            } else {
                SKToast.show(EditProfileActivity.this, "Profile updation failed. " + result, SKToast.POSITION.TOP);
            }
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    AppLogger.logError(ex.getMessage(), ex);
                }
            }
        }

    }

    /**
     * Validates the form, posts it as JSON to the URL stored under personal-profile, and returns
     * success or a message for the toast. It runs on the UpdateProfileTask thread but reads the
     * text of the views.
     */
    public final String updateProfile() throws JSONException, IOException {

        String CONTROLLER_NAME = "personal-profile";
        String singleTaskProfileURL = String.format(PreferenceStore.getString(GIMApplication.getAppContext(), CONTROLLER_NAME));
        // Uses the pinned certificates from DefaultRequestOptions, 10-second connect and read
        // timeouts, and a 30-second write timeout.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .certificatePinner(DefaultRequestOptions.create())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        JSONObject profile = new JSONObject();
        String phone = mobileText.getText().toString();
        // Checks run in order, and the first failure is returned: an empty name, then a name
        // containing <, > or &, then an empty email together with an empty mobile.
        if(nameInput.getText().toString().isEmpty()){
            return "Name cannot be empty";
        } if(nameInput.getText().toString().contains("<") || nameInput.getText().toString().contains(">") || nameInput.getText().toString().contains("&")){
            return "Invalid characters in name. <,>,& are not allowed";
        }
        if (emailText.getText().toString().isEmpty() && mobileText.getText().toString().isEmpty()) {
            return "Both email and mobile cannot be empty";
        }
        profile.put("name", nameInput.getText());
        // Empty fields are sent as the literal X rather than left out. A blank mobile also sends X
        // as its country code.
        if (!phone.trim().isEmpty()) {
            profile.put("mobile_country_code", countryCodeText.getText());
            profile.put("mobile", phone);
        } else {
            profile.put("mobile_country_code", "X");
            profile.put("mobile", "X");
        }
        if (!dobInput.getText().toString().isEmpty()) {
            profile.put("dob", dobInput.getText());
        } else {
            profile.put("dob", "X");
        }
        // gender holds the stored code unless the menu changed it during this visit.
        profile.put("gender", gender);
        if (!emailText.getText().toString().isEmpty()) {
            profile.put("email", emailText.getText());
        } else {
            profile.put("email", "X");
        }
        // The photo key is added only after a crop has filled photoBase64.
        if(photoBase64!=null && !photoBase64.isEmpty()){
            profile.put("photo", photoBase64);
        }

        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE, profile.toString());

        // Create a new HttpRequest.
        Request httpRequest = new Request.Builder()
                .url(singleTaskProfileURL)
                .header("Authorization", "Bearer " + UserSession.getAccessToken())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .post(requestBody)
                .build();

        Response response = httpClient.newCall(httpRequest).execute();

        // On HTTP success the body is read and parsed. Status success saves the returned data
        // profile and refreshes the token, or marks data unavailable when data is absent or null.
        // Status error returns the server message or Error. Any other status falls through to the
        // final Error.
        if (response.isSuccessful()) {

            String responseBody = response.body().string();
            JSONObject json = new JSONObject(responseBody);
            response.close();
            if (json.has("status") &&
                    json.getString("status").equalsIgnoreCase("success")) {
                if (json.has("data") &&
                        json.get("data") != JSONObject.NULL) {
                    DataResetHelper.saveProfile(json.getJSONObject("data"));
                    SessionManager.refreshTokenIfExpired(true);
                } else {
                    DataResetHelper.setDataAvailable(false);
                }
                return "success";
            } else if (json.has("status") &&
                    json.getString("status").equalsIgnoreCase("error")) {

                if (json.has("message")) {
                    return json.getString("message");
                } else {
                    return "Error";
                }
            }
        } else {


            try {
                // A non-success body is parsed for an error code: AUTH003 triggers a token
                // refresh, and a message is returned when present. A body that is not JSON is
                // logged, and Error is returned.
                JSONObject json = new JSONObject(response.body().string());
                if (json.has("code") &&
                        json.getString("code").equalsIgnoreCase("AUTH003")) {
                    SessionManager.refreshTokenIfExpired(true);
                }
                if (json.has("message")) {
                    return json.getString("message");
                }
            } catch (Exception ex) {
                AppLogger.logError(ex.getMessage(), ex);
            }
            return "Error";
        }
        return "Error";
    }

}
