/*
 * On each onResume, the alerts are reloaded from MessageStore, marked read and handed to
 * AlertAdapter. Each row shows an alert's message text, taken through GimControlMessageWrapper,
 * and its insert time.
 */
package in.nic.gimkerala.Activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.BaseActivity;
import app.core.MessageStore;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.GimControlMessageWrapper;
import in.nic.gimkerala.R;

/**
 * Lists the system alerts kept in MessageStore, newest first, and marks them read.
 */
public class AlertsActivity extends BaseActivity {

    public ListView alertsList;
    public TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Alerts");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        alertsList = findViewById(R.id.alerts_list);
        emptyView = findViewById(R.id.no_alerts);
        // The list shows this view in place of rows whenever the adapter is empty.
        alertsList.setEmptyView(emptyView);
    }

    @Override
    public void onResume() {
        super.onResume();
        MessageStore store = new MessageStore(getApplicationContext());
        // Reloaded on every resume, so alerts that arrive while another screen is open appear on
        // return.
        List<ChatClass> alerts = store.getMessages(0);
        // Everything is marked read as soon as it is loaded, before the user has scrolled to it.
        store.markAllRead();
        // A null result becomes an empty list, so the adapter and the empty view still work.
        alertsList.setAdapter(new AlertAdapter(alerts == null ? new ArrayList<ChatClass>() : alerts));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public class AlertAdapter extends ArrayAdapter<ChatClass> {
        public AlertAdapter(List<ChatClass> alerts) {
            super(AlertsActivity.this, R.layout.list_item_alert, alerts);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A row is inflated only when the list has no recycled view to reuse.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_alert, parent, false);
            }
            // insert_time is read as epoch milliseconds by new Date and shown with a 12-hour clock
            // and AM or PM.
            ChatClass alert = getItem(position);
            ((TextView) view.findViewById(R.id.alert_message)).setText(new GimControlMessageWrapper(alert.getMessage()).getMessage());
            ((TextView) view.findViewById(R.id.alert_time)).setText(
                    DateFormat.format("dd MMM yyyy, hh:mm a", new Date(alert.getInsert_time())));
            return view;
        }
    }
}
