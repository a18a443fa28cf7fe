/*
 * Builds the rows of a settings list from an array of items, each showing a title and icon, and
 * turns a tap on a row into navigation, a backup choice, logout or account deletion. A tap's
 * action depends on the row position and on the active profile stored in preferences, which is
 * read at tap time. Profile "D" has six actions, and any other profile has seven, with a "Manage
 * Contact" row at position 2 that shifts the later rows down by one. Backup requests go to the
 * ProfileFragment callback, and logout goes through SessionCleaner with the adapter's context.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Activities.AppSettings;
import in.nic.gimkerala.Activities.DeleteAccount;
import in.nic.gimkerala.Activities.SettingsSubItems;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    /**
     * Receives backup requests from the backup-type dialog, so it must be non-null before a backup
     * button is pressed.
     */
    public ProfileFragment callback;
    /**
     * Row data: its length is the item count, and its order must match the position switches in
     * onBindViewHolder.
     */
    public SettingsItem[] items;
    /**
     * Used to start every activity and as the base context for the themed dialogs.
     */
    public Context context;

    public SettingsAdapter(Context context, ProfileFragment callback, SettingsItem[] items) {
        this.items = items;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Static accessors let the anonymous listeners below reach the enclosing adapter's fields.
     */
    public static Context getContext(SettingsAdapter adapter) {
        return adapter.context;
    }

    public static ProfileFragment getCallback(SettingsAdapter adapter) {
        return adapter.callback;
    }

    /**
     * Called by the logout dialog's YES button; it ends the session through SessionCleaner using
     * the stored context.
     */
    public static void logoutUser(SettingsAdapter adapter) {
        adapter.clearSession();
    }

    public final void clearSession() {
        SessionCleaner.logoutWithApi(this.context);
    }

    @Override
    public void onBindViewHolder(SettingsAdapter.ViewHolder holder, final int resource) {
        SettingsItem setting = this.items[resource];
        // Title and icon are set on every bind because a recycled holder still shows the previous
        // row's values.
        holder.label.setText(this.items[resource].getTitle());
        holder.icon.setImageResource(this.items[resource].getIconResource());
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read on every tap, not at bind time, so a profile change takes effect without
                // rebinding; a missing preference counts as "D".
                String c = PreferenceStore2.getString2("GIM_PROFILE_ACTIVE", "D", GIMApplication.getAppContext());

                // The "D" profile has no "Manage Contact" row, so the positions differ
                if (c.equals("D")) {

                    // Profile "D" layout: 0 notifications, 1 backup, 2 app settings, 3 help, 4
                    // logout, 5 delete account; any other position does nothing.
                    switch (resource) {
                        default:
                            return;

                        case 0:
                            Intent mod0 = new Intent(SettingsAdapter.getContext(SettingsAdapter.this), SettingsSubItems.class);
                            mod0.putExtra("title", "Notifications");
                            // Each SettingsSubItems launch passes a title and a numeric category:
                            // 103 here, 100 for Help and 101 for Manage Contact.
                            mod0.putExtra("category", 103);
                            (SettingsAdapter.getContext(SettingsAdapter.this)).startActivity(mod0);
                            return;

                        case 1:
                            // The dialog is built on a ContextThemeWrapper with the myDialog
                            // style, so it takes that theme instead of the context's own.
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(new ContextThemeWrapper(SettingsAdapter.getContext(SettingsAdapter.this), R.style.myDialog));
                            builder1.setTitle("Choose Backup type");
                            builder1.setPositiveButton("Full Backup", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Mode 1 goes with the "Full Backup" button and mode 2 with
                                    // "Message Backup"; both are forwarded to the profile
                                    // fragment.
                                    SettingsAdapter.getCallback(SettingsAdapter.this).startBackup(1);
                                }
                            });
                            builder1.setNegativeButton("Message Backup", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    SettingsAdapter.getCallback(SettingsAdapter.this).startBackup(2);
                                }
                            });
                            // The empty handler is enough because pressing an AlertDialog button
                            // dismisses the dialog after its listener runs.
                            builder1.setNeutralButton("CANCEL ", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });
                            builder1.show();
                            return;

                        case 2:
                            Intent i2 = new Intent(SettingsAdapter.getContext(SettingsAdapter.this), AppSettings.class);
                            (SettingsAdapter.getContext(SettingsAdapter.this)).startActivity(i2);
                            return;

                        case 3:
                            Intent l = new Intent(SettingsAdapter.getContext(SettingsAdapter.this), SettingsSubItems.class);
                            l.putExtra("title", "Help");
                            l.putExtra("category", 100);
                            (SettingsAdapter.getContext(SettingsAdapter.this)).startActivity(l);
                            return;

                        case 4:
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(new ContextThemeWrapper(SettingsAdapter.getContext(SettingsAdapter.this), R.style.myDialog))
                                            .setTitle("Logout")
                                            .setMessage(Html.fromHtml("Do you want to logout from Talkora? You will not receive any messages when you are logged out."))
                                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    // Only YES ends the session; NO just dismisses the
                                                    // dialog.
                                                    SettingsAdapter.logoutUser(SettingsAdapter.this);
                                                }
                                            });
                            AlertDialog dialog = builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            }).create();
                            // A touch outside does not close the confirmation, so the user has to
                            // choose YES or NO, or use back.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            return;

                        case 5:

                            Intent intent = new Intent(SettingsAdapter.getContext(SettingsAdapter.this), DeleteAccount.class);
                            (SettingsAdapter.getContext(SettingsAdapter.this)).startActivity(intent);
                            return;
                    }
                } else {

                    // Other profiles get the same actions with Manage Contact inserted at 2, so
                    // app settings, help, logout and delete account move to positions 3 through 6.
                    switch (resource) {
                        default:
                            return;

                        case 0:
                            Intent mod0 = new Intent(SettingsAdapter.getContext(SettingsAdapter.this), SettingsSubItems.class);
                            mod0.putExtra("title", "Notifications");
                            mod0.putExtra("category", 103);
                            (SettingsAdapter.getContext(SettingsAdapter.this)).startActivity(mod0);
                            return;

                        case 1:
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(new ContextThemeWrapper(SettingsAdapter.getContext(SettingsAdapter.this), R.style.myDialog));
                            builder1.setTitle("Choose Backup Type");
                            builder1.setPositiveButton("Full Backup", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    SettingsAdapter.getCallback(SettingsAdapter.this).startBackup(1);
                                }
                            });
                            builder1.setNegativeButton("Message Backup", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    SettingsAdapter.getCallback(SettingsAdapter.this).startBackup(2);
                                }
                            });
                            builder1.setNeutralButton("CANCEL ", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });

                            builder1.create();
                            builder1.show();
                            return;

                        case 2:
                            Intent m2 = new Intent(SettingsAdapter.getContext(SettingsAdapter.this), SettingsSubItems.class);
                            // This row exists only for profiles other than "D".
                            m2.putExtra("title", "Manage Contact");
                            m2.putExtra("category", 101);
                            (SettingsAdapter.getContext(SettingsAdapter.this)).startActivity(m2);
                            return;

                        case 3:
                            Intent i2 = new Intent(SettingsAdapter.getContext(SettingsAdapter.this), AppSettings.class);
                            (SettingsAdapter.getContext(SettingsAdapter.this)).startActivity(i2);
                            return;

                        case 4:
                            Intent l = new Intent(SettingsAdapter.getContext(SettingsAdapter.this), SettingsSubItems.class);
                            l.putExtra("title", "Help");
                            l.putExtra("category", 100);
                            (SettingsAdapter.getContext(SettingsAdapter.this)).startActivity(l);
                            return;

                        case 5:
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(new ContextThemeWrapper(SettingsAdapter.getContext(SettingsAdapter.this), R.style.myDialog))
                                            .setTitle("Logout")
                                            .setMessage(Html.fromHtml("Do you want to logout from Talkora? You will not receive any messages when you are logged out."))
                                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int which) {
                                                    SettingsAdapter.logoutUser(SettingsAdapter.this);
                                                }
                                            });
                            AlertDialog dialog = builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            }).create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            return;

                        // Position 6 exists only in this layout; in the "D" branch it falls to
                        // default and is ignored.
                        case 6:
                            Intent intent = new Intent(SettingsAdapter.getContext(SettingsAdapter.this), DeleteAccount.class);
                            (SettingsAdapter.getContext(SettingsAdapter.this)).startActivity(intent);
                            return;
                    }
                }
            }
        });
    }

    @Override
    public SettingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_settings, parent, false));
    }

    @Override
    public int getItemCount() {
        // items must be non-null; an empty array shows no rows and no actions.
        return this.items.length;
    }

    /**
     * Holds the icon, label and clickable container of one inflated row, so binding does not
     * search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;

        public TextView label;

        public LinearLayout row;

        public ViewHolder(View view) {
            super(view);
            this.icon = view.findViewById(R.id.icon);
            this.label = view.findViewById(R.id.label);
            // onBindViewHolder attaches the click listener to this container.
            this.row = view.findViewById(R.id.list_item);
        }
    }
}
