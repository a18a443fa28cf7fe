/*
 * Inflates fragment_profile. The header shows the session's name, designation and photo, and the
 * RecyclerView below gets a SettingsAdapter whose rows depend on the stored profile state.
 * reloadProfile fills the header and can run again whenever the profile changes. startBackup runs
 * the message-store backup on a separate thread.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

import in.nic.gimkerala.Activities.MyProfileActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

/**
 * The fourth tab: the user's name, designation and photo (a tap opens the profile) above the
 * settings list. The host must implement ProfileListener.
 */
public class ProfileFragment extends Fragment {

    /**
     * Holds the attached host. ProfileListener declares no methods, so this field only records
     * that onAttach accepted the host.
     */
    public ProfileListener listener;
    public TextView nameView;
    public TextView designationView;
    public ImageView photoView;
    public RecyclerView settingsList;

    public interface ProfileListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileListener) {
            listener = (ProfileListener) context;
        } else {
            // Failing here reports a host that does not implement ProfileListener at attach time,
            // instead of on first use.
            throw new RuntimeException(context.toString() + " must implement ProfileListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        nameView = view.findViewById(R.id.profile_name);
        designationView = view.findViewById(R.id.profile_designation);
        photoView = view.findViewById(R.id.profile_photo);
        view.findViewById(R.id.profile_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyProfileActivity.class));
            }
        });
        settingsList = view.findViewById(R.id.settings_list);
        settingsList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The row set is fixed when the view is created; a later change of profile state shows
        // only after the view is created again.
        settingsList.setAdapter(new SettingsAdapter(getActivity(), this, buildItems()));
        // Runs after the views are found, so reloadProfile's nameView guard passes.
        reloadProfile();
        return view;
    }

    /**
     * The rows in the order SettingsAdapter dispatches on: the "D" profile has no Manage Contact.
     */
    public SettingsItem[] buildItems() {
        // The stored value defaults to "D", so a missing setting also gets the six-row list. Any
        // other value, e.g. "A", gets all seven rows, with Manage Contact third.
        boolean limited = PreferenceStore2.getString2("GIM_PROFILE_ACTIVE", "D", GIMApplication.getAppContext()).equals("D");
        if (limited) {
            return new SettingsItem[]{
                    new SettingsItem("Notifications", R.drawable.ic_settings_notifications),
                    new SettingsItem("Backup", R.drawable.ic_settings_backup),
                    new SettingsItem("App Settings", R.drawable.ic_settings_app),
                    new SettingsItem("Help", R.drawable.ic_settings_help),
                    new SettingsItem("Logout", R.drawable.ic_settings_logout),
                    new SettingsItem("Delete Account", R.drawable.ic_settings_delete)};
        }
        return new SettingsItem[]{
                new SettingsItem("Notifications", R.drawable.ic_settings_notifications),
                new SettingsItem("Backup", R.drawable.ic_settings_backup),
                new SettingsItem("Manage Contact", R.drawable.ic_settings_contacts),
                new SettingsItem("App Settings", R.drawable.ic_settings_app),
                new SettingsItem("Help", R.drawable.ic_settings_help),
                new SettingsItem("Logout", R.drawable.ic_settings_logout),
                new SettingsItem("Delete Account", R.drawable.ic_settings_delete)};
    }

    public void reloadProfile() {
        // Returns early before onCreateView has run (nameView is null) or once the fragment has no
        // context.
        if (nameView == null || getContext() == null) {
            return;
        }
        String name = UserSession.getName();
        String designation = UserSession.getDesignation();
        nameView.setText(name == null ? "" : name);
        designationView.setText(designation == null ? "" : designation);
        String photo = PreferenceStore2.getString("GIM_PROFILE_PHOTO", "", getContext().getApplicationContext());
        if (photo != null && !photo.isEmpty()) {
            // The photo URL is fetched with a bearer token in the Authorization header. The token
            // is read from UserSession when this request is built, so a reload after the token
            // changes sends the new one.
            GlideUrl url = new GlideUrl(photo, new LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer " + UserSession.getAccessToken()).build());
            // The blues drawable serves as the placeholder while loading, as the fallback on
            // error, and as the image when no photo URL is stored.
            Glide.with(this).load(url)
                    .apply(new RequestOptions().placeholder(R.drawable.blues).error(R.drawable.blues).circleCrop())
                    .into(photoView);
        } else {
            photoView.setImageResource(R.drawable.blues);
        }
    }

    /**
     * Runs a backup of the message store off the main thread: 1 is a full backup, 2 messages only.
     */
    public void startBackup(final int type) {
        // The application context is used so the background thread holds no reference to the
        // activity. If the fragment has no context, GIMApplication's context is used instead.
        final Context context = getContext() == null ? GIMApplication.getAppContext() : getContext().getApplicationContext();
        // The toast is shown before the work starts; if the backup throws, the exception is only
        // written to AppLogger.
        Toast.makeText(context, "Backup started", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new MessageStore2(context).runBackup(true, null, type);
                } catch (Exception e) {
                    AppLogger.log(e.getMessage(), e);
                }
            }
        }).start();
    }
}
