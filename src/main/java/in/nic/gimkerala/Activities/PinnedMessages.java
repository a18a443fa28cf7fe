/*
 * Shows stored chat messages in a RecyclerView. onCreate opens MessageStore2 and loads one page of
 * pageSize (50) messages from offset 0. It hands them to RecyclerViewAdapterPinMessage, and an
 * empty page reveals the no-messages view.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.RecyclerViewAdapterPinMessage;
import in.nic.gimkerala.R;

import java.util.List;

import app.core.BaseActivity;
import app.core.ContactManager;
import app.core.MessageStore2;

public class PinnedMessages extends BaseActivity {

    public List<ChatClass> messages;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public RecyclerViewAdapterPinMessage adapter;
    /**
     * Only one page of this size is loaded here, starting at offset 0.
     */
    public static int pageSize = 50;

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
        setContentView(R.layout.activity_pinned_messages);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));

        styleTransparentWindow(this);


        recyclerView = findViewById(R.id.reyclerview_message_list);

        MessageStore2 chatStore = new MessageStore2(getApplicationContext());
        // If opening or reading the store throws, the exception is swallowed. messages then keeps
        // whatever it held, null on a fresh activity, when it is passed to the adapter.
        try {
            chatStore.openDatabase();
            messages = chatStore.loadMessagePage(pageSize, 0);

            if (messages.isEmpty()) {
                findViewById(R.id.no_messages).setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {

        }
        ContactManager cdatabase = new ContactManager(getApplicationContext());
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecyclerViewAdapterPinMessage(PinnedMessages.this, messages, recyclerView, null, false);
        // Keeps up to 20 off-screen item views cached.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.setHasFixedSize(false);
        recyclerView.animate();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow closes the screen; every menu item is reported as handled, so none reach
        // the base class.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}
