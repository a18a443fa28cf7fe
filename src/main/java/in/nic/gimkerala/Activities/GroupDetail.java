/*
 * Shows one group, broadcast list or other list, and lets its admins change it. onCreate reads the
 * title, description, image, banner and the user's role from the local ContactManager store. For
 * other chat types it reads a list cursor and then fetches members from the server in
 * LoadMembersTask. Each change (add, remove, role change, exit, disperse, title, description,
 * image) goes through GroupActionTask, which runs one of the blocking OkHttp methods on a worker
 * thread and then reloads members or group info on the UI thread. The fields groupJid, members,
 * isAdmin, isOwner and contactAdapter tie these steps together, so onCreate must set groupJid and
 * build contactAdapter before any task or refresh runs. A receiver registered in onResume and
 * removed in onPause calls refreshGroupInfo when a refresh broadcast names this group.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.canhub.cropper.CropImage;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import app.core.ContactAdapter;
import app.core.ContactManager;
import app.core.DefaultRequestOptions;
import app.core.FileInfoBuilder;
import com.bumptech.glide.request.RequestOptions;
import app.core.ChatGroup;
import app.core.GroupManager;
import com.bumptech.glide.load.model.LazyHeaders;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.core.AppLogger;
import okhttp3.MediaType;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import app.core.ProgressDialogFragment;
import okhttp3.RequestBody;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.core.SandesHomeActivity;
import app.core.SessionManager;
import app.core.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ContactAdapter.ContactActionListener so that taps on rows of the member list come
 * back here as onFavouriteToggled and onContactRemoved.
 */
public class GroupDetail extends SandesHomeActivity implements ContactAdapter.ContactActionListener {
	public RecyclerView contactRecyclerView;
	public ContactAdapter contactAdapter;
	public TextView memberCountView;
	public View exitGroupButton;
	/**
	 * Full jid of the form local@domain, taken from the EXTRA_CONTACT_JID extra. The network
	 * methods split it at '@' and use both halves, so a jid without '@' throws
	 * ArrayIndexOutOfBoundsException there.
	 */
	public String groupJid;
	/**
	 * Members behind the list. loadMembers fills it from the local store, or LoadMembersTask
	 * builds it from the server reply, and it stays null for archived groups. The adapter is
	 * handed copies, so filtering the view never shrinks this list.
	 */
	public List<GimContact> members;
	public TextView titleView=null;
	public TextView subtitleView=null;
	public ImageView bannerImage=null;
	public Toolbar toolbar=null;
	/**
	 * Member picked in the action dialog. It is set when the spinner moves to a real action and
	 * cleared on the placeholder, and applyMemberAction reads its jid.
	 */
	public GimContact selectedContact = null;
	/**
	 * Last known title and description. They prefill the edit dialogs and are refreshed by
	 * onCreate and refreshGroupInfo.
	 */
	public String groupTitle = "";
	public String groupDescription = "";
	/**
	 * isAdmin comes from the current user's member affiliation and isOwner from group type "3".
	 * The shown code only ever sets them to true, so a refresh can raise them but never lower
	 * them.
	 */
	public boolean isAdmin = false, isOwner = false;
	/**
	 * Decides where a cropped picture goes in onActivityResult: true sends UPDATE_IMAGE and false
	 * sends UPDATE_COVER. It is set just before the crop screen opens.
	 */
	public boolean isImageEdit = true;
	/**
	 * CHAT_TYPE extra. GROUP or BROADCAST, in any case, reads the local group record; any other
	 * value takes the list path with a server member fetch.
	 */
	public String chatType;
	public boolean isBroadcast = false;
	/**
	 * A new receiver is created in each onResume and unregistered in onPause, so it only listens
	 * while the screen is in front.
	 */
	public BroadcastReceiver refreshReceiver;
	/**
	 * True only for non-broadcast groups of type "2". It is passed to the adapter and enables the
	 * external-member notice when any member has account status "U".
	 */
	public boolean hasExternalMembers = false;

	/**
	 * Acts only on API 21 and later. It makes the status bar transparent, sets the navigation bar
	 * colour and paints the whole window with the blue gradient, which then sits behind the
	 * see-through status bar.
	 */
	public static void applyTransparentStatusBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
		setContentView(R.layout.activity_group_detail);
		// A user who is not logged in is sent to the welcome screen, and this activity and those
		// below it with the same affinity are finished. The rest of onCreate still runs for this
		// instance.
		if (!PreferenceStore2.getBoolean("LOGGED_IN", false, getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), WelcomeActivity1.class);
			startActivity(intent);
			finishAffinity();
		}
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		applyTransparentStatusBar(this);
		Intent intent = getIntent();
		// Both extras are needed right away: groupJid is lower-cased and chatType is compared a
		// few lines below, so a missing extra throws NullPointerException.
		groupJid = intent.getStringExtra("EXTRA_CONTACT_JID");
		chatType = intent.getStringExtra("CHAT_TYPE");
		titleView = findViewById(R.id.txtTitleH);
		subtitleView = findViewById(R.id.txtTitleSH);
		View titleEdit = (View)findViewById(R.id.edit);
		final EditText startSearch = (EditText) findViewById(R.id.search);
		memberCountView = (TextView)findViewById(R.id.count);
		bannerImage = (ImageView)findViewById(R.id.imagebanner);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setSubtitle("");

		// Lower-casing with the ENGLISH locale keeps the suffix test independent of the device
		// language, so "List1@BROADCAST" counts as a broadcast. The labels set here are
		// placeholders, overwritten below once the record is found.
		if (groupJid.toLowerCase(Locale.ENGLISH).endsWith("@broadcast")) {
			titleView.setText("Broadcast List");
			toolbar.setTitle("Broadcast List");
			TextView broadcastList = (TextView) findViewById(R.id.group_desc_label);
			broadcastList.setText("List Description");
			isBroadcast = true;
		} else {
			titleView.setText("Group Name");
			toolbar.setTitle("Group Name");
			subtitleView.setVisibility(View.VISIBLE);
		}

		// Search mode swaps the member count and the search button for the search box and a cancel
		// button. Cancelling reverses the swap.
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.search).setVisibility(View.VISIBLE);
				findViewById(R.id.count).setVisibility(View.GONE);
				findViewById(R.id.cancel_search).setVisibility(View.VISIBLE);
				findViewById(R.id.search_button).setVisibility(View.GONE);
			}
		});

		findViewById(R.id.cancel_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.search).setVisibility(View.GONE);
				findViewById(R.id.count).setVisibility(View.VISIBLE);
				findViewById(R.id.cancel_search).setVisibility(View.GONE);
				findViewById(R.id.search_button).setVisibility(View.VISIBLE);
				// Clearing the box fires afterTextChanged with an empty string, which matches
				// every member and restores the full list.
				startSearch.setText("");
			}
		});

		// Group and broadcast path: all data comes from the local store, so the screen shows
		// whatever was last synced to this device.
		if (chatType.equalsIgnoreCase("GROUP") || chatType.equalsIgnoreCase("BROADCAST")) {
			ContactManager contactManager = new ContactManager(getApplicationContext());
			// The finally block shows the placeholder title and image only when the group was not
			// found locally.
			boolean groupFound = false;
			try {
				// Any exception while reading the record, the role or the members is logged and
				// swallowed. The screen then keeps whatever labels and images were already set.
				try {
					ChatGroup info = contactManager.getGroup(groupJid);
					if (info != null) {
						groupFound = true;
						String title = info.getTitle();
						if(!isBroadcast){
							hasExternalMembers = info.getGroupType() != null && "2".equalsIgnoreCase(info.getGroupType());
						}
						String groupImage = info.getImage();
						String banner = info.getBanner();
						// A group without a stored title is shown under its jid.
						if (title == null) {
							title = groupJid;
						}
						groupTitle = title;
						groupDescription = info.getDescription();

						if (groupImage != null && !groupImage.isEmpty()) {
							GlideUrl glideUrl = null;
							// The stored image value is used as a base and gets "/original/" plus
							// the FileInfoBuilder suffix, so a value v is requested as
							// v/original/<suffix>.
							groupImage = groupImage + "/original/" +FileInfoBuilder.getSuffix();
							ObjectKey thumbkey = null;

							// Image requests need the bearer token, so Glide gets a GlideUrl that
							// carries an Authorization header instead of a plain string.
							LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", "Bearer "+ UserSession.getAuthToken()).build();
							glideUrl = new GlideUrl(groupImage, headers);
							// The image key is the cache signature. A changed key makes Glide
							// fetch the picture again, while the same key reuses the cached copy.
							thumbkey = new ObjectKey(info.getImageKey());
							Glide
									.with(getApplicationContext())
									.load(glideUrl)
									.signature(thumbkey)
									.apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
									.into((ImageView) findViewById(R.id.imLogoTop));

							RequestOptions errorOption = new RequestOptions();
							errorOption.placeholder(R.drawable.background_fill);
							errorOption.error(R.drawable.background_fill);
						}else{
							// A broadcast with no image gets the blue circle background and the
							// broadcast icon. A group with no image keeps the layout's default.
							if(isBroadcast) {
								findViewById(R.id.imLogoTop).setBackground(getApplication().getResources().getDrawable(R.drawable.bordercircleblue));
								((ImageView) findViewById(R.id.imLogoTop)).setImageResource(R.drawable.ic_broadcast_message);
							}
						}

						if (banner != null && !banner.isEmpty()) {
							GlideUrl glideUrl = null;

							LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", "Bearer "+ UserSession.getAuthToken()).build();
							glideUrl = new GlideUrl(banner, headers);

							RequestOptions errorOption = new RequestOptions();
							errorOption.placeholder(R.drawable.background_fill);
							errorOption.error(R.drawable.background_fill);

							// The banner is loaded from its stored value unchanged, with the fill
							// drawable as placeholder and error image and no cache signature.
							Glide
									.with(getApplicationContext())
									.load(glideUrl)
									.apply(errorOption)
									.apply(new RequestOptions().centerCrop())
									.into(bannerImage);
						}
						toolbar.setTitle(title);
						setTitle(title);
						titleView.setText(title);
						subtitleView.setText(info.getDescription());
						// The encryption badge appears only for version "v2". Any other value, or
						// null, leaves the badge as the layout set it.
						if(info.getE2eeVersion()!=null && info.getE2eeVersion().equals("v2")){
							findViewById(R.id.e2ee_enabled).setVisibility(View.VISIBLE);
						}
						if (info.getGroupType()!= null && info.getGroupType().equalsIgnoreCase("3")) {
							isOwner = true;
						}
					}
					// The current user's own member row decides admin rights. A user missing from
					// the local member table stays a non-admin.
					GimContact ct = contactManager.getGroupMember(groupJid, UserSession.getUserJid());
					if (ct != null) {
						if ("Admin".equalsIgnoreCase(ct.getGroupAffiliation())) {
							isAdmin = true;
						}
					}
					// Archived groups never load members, so members stays null and the later
					// loops over members treat it as empty.
					if(info!=null && !info.isArchived()){
						loadMembers(groupJid);
					}
				} catch (Exception e) {
					AppLogger.logError(e.getMessage(), e);
				}
			} finally {
				if (!groupFound) {
					toolbar.setTitle(groupJid);
					titleView.setText("Group Name");
					String url = PreferenceStore2.getBaseUrl(GIMApplication.getAppContext()) + "/resources/img/profile2.png";
					Glide
							.with(getApplicationContext())
							.load(url)
							.apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
							.into((ImageView) findViewById(R.id.imLogoTop));
				}
			}
		} else {
			// List path: search and the member count start hidden, title, description and image
			// come from a list cursor, and the members are then fetched from the server.
			memberCountView.setVisibility(View.GONE);
			findViewById(R.id.search_controls).setVisibility(View.GONE);
			ContactManager contactManager = new ContactManager(getApplicationContext());
			try {
				// The database opened here is released in the finally below, even when reading the
				// cursor throws.
				contactManager.openDatabase();
				Cursor cursor = contactManager.getListCursor(groupJid);
				if (cursor.moveToFirst()) {
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String description = cursor.getString(cursor.getColumnIndex("description"));
					String logoKey = cursor.getString(cursor.getColumnIndex("image"));
					GlideUrl glideUrl = null;
					// Unlike the group path, the list image is logoKey + "/" + suffix with no
					// "/original/". groupJid is the cache signature, so each list caches its
					// picture once.
					String groupImage = logoKey+ "/"+FileInfoBuilder.getSuffix();

					LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", "Bearer "+ UserSession.getAuthToken()).build();
					glideUrl = new GlideUrl(groupImage, headers);
					ObjectKey thumbkey = new ObjectKey(groupJid);

					Glide
							.with(getApplicationContext())
							.load(glideUrl)
							.signature(thumbkey)
							.apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
							.into((ImageView) findViewById(R.id.imLogoTop));

					RequestOptions errorOption = new RequestOptions();
					errorOption.placeholder(R.drawable.background_fill);
					errorOption.error(R.drawable.background_fill);
					toolbar.setTitle(title);
					setTitle(title);
					titleView.setText(title);
					subtitleView.setText(description);
				}
				// A failure to close the cursor is logged on its own, so it cannot stop the member
				// fetch below.
				try {
					cursor.close();
				} catch (Exception e) {
					AppLogger.logError(e.getMessage(), e);
				}
				// The parameter is ignored; LoadMembersTask reads groupJid from the activity.
				new LoadMembersTask().execute(new String[]{""});
			} catch (Exception e) {
				AppLogger.logError(e.getMessage(), e);
			} finally {
				contactManager.releaseResources();
			}
		}

		// The search icon is drawn at the end of the box only above KitKat.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			startSearch.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_search,0);
		}
		
		startSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable != null) {
					String searchString = editable.toString();
					filterMembers(searchString.trim());
				}
			}
		});

		final View addMembers = findViewById(R.id.add_memners);
		final View addByEmail = findViewById(R.id.add_email);
		exitGroupButton = findViewById(R.id.exit_group);
		final View disposeGrp = findViewById(R.id.disperse_group);
		// Every user gets the exit listener, but the role checks below decide whether the button
		// is visible.
		exitGroupButton.setOnClickListener(view -> showExitGroupDialog(view));
		
		// This block reads isAdmin and isOwner, so it must stay after the lookups above that set
		// them.
		if (isAdmin) {
			titleEdit.setVisibility(View.VISIBLE);
			// The pencil opens the context menu built in onCreateContextMenu (edit title, edit
			// description, change image, remove image).
			registerForContextMenu(titleEdit);
			titleEdit.setOnClickListener(view -> titleEdit.showContextMenu());
			addMembers.setVisibility(View.VISIBLE);
			findViewById(R.id.add_member_layout).setVisibility(View.VISIBLE);
			addMembers.setOnClickListener(view -> openAddMembers(view));
			addByEmail.setVisibility(View.VISIBLE);
			addByEmail.setOnClickListener(view -> showAddEmailDialog(view));
			disposeGrp.setVisibility(View.VISIBLE);
			disposeGrp.setOnClickListener(view -> showDisperseGroupDialog(view));
		} else {
			titleEdit.setVisibility(View.GONE);
			addMembers.setVisibility(View.GONE);
			addByEmail.setVisibility(View.GONE);
			disposeGrp.setVisibility(View.GONE);
			findViewById(R.id.add_member_layout).setVisibility(View.GONE);
			exitGroupButton.setVisibility(View.GONE);
			// An owner without admin rights still gets the exit button.
			if (isOwner) {
				exitGroupButton.setVisibility(View.VISIBLE);
			}
		}

		contactRecyclerView = (RecyclerView) findViewById(R.id.contact_list_recycler_view);
		contactRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		memberCountView = (TextView)findViewById(R.id.count);
		// The adapter gets a copy of members, or null when none were loaded. Its getCount drives
		// the header, so 12 members show as "12 Members".
		contactAdapter = new ContactAdapter((members != null? new ArrayList<>(members) : members),this, this, hasExternalMembers);
		contactRecyclerView.setAdapter(contactAdapter);

		memberCountView.setText(contactAdapter.getCount()+" Members");

		// members is null when the group is archived or the local lookup failed.
		if (hasExternalMembers && members != null) {
			for (GimContact contact: members) {
				if (contact != null && contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
					findViewById(R.id.txtExternalMember).setVisibility(View.VISIBLE);
				}
			}
		}

		// Exit rule for an admin: an owner may exit only when alone (adapter count 1) or when
		// another admin remains (more than one Admin, counting itself). For example, 5 members
		// with 2 admins shows the button and 5 members with 1 admin hides it.
		if (isAdmin) {
			int adminCount=0;
			for(GimContact c: members != null ? members : Collections.<GimContact>emptyList()){
				if(!(c.getGroupAffiliation()==null || c.getGroupAffiliation().isEmpty())&& "Admin".equalsIgnoreCase(c.getGroupAffiliation())){
					adminCount++;
				}
			}
			if (isOwner && (contactAdapter.getCount() == 1 || adminCount > 1)) {
				exitGroupButton.setVisibility(View.VISIBLE);
			} else {
				exitGroupButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fetches the member list from the server for the list path. doInBackground returns null on a
	 * network or JSON failure, and onPostExecute then leaves the screen unchanged.
	 */
	public class LoadMembersTask extends AsyncTask<String, Integer, JSONArray> {
		@Override
		public JSONArray doInBackground(String... params) {
			GroupManager gm = new GroupManager();
			JSONArray members=null;
			try {
				String id = groupJid;
				// fetchMembers gets the full jid. IO and JSON failures are only logged and give a
				// null result.
				members = gm.fetchMembers(id);
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e);
			} catch (JSONException e) {
				AppLogger.logError(e.getMessage(), e);
			}
			return members;
		}
		
		@Override
		public void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		public void onPostExecute(JSONArray resp) {
			if (resp == null) {
				return;
			}
			try {
				// The count is first set from the raw reply length and is replaced by the adapter
				// count once the list is built.
				memberCountView.setText(""+resp.length()+" Members");
				members = new ArrayList<>();
				GimContact gim;
				for (int i=0;i<resp.length();i++) {
					// Each entry must carry "photo" and "jid", since getString throws otherwise.
					// name, organization and designation are optional.
					JSONObject m = resp.getJSONObject(i);
					gim =  new GimContact();
					gim.setPhoto(m.getString("photo"));
					gim.setEmail(m.getString("jid"));
					// The jid is split at '@': "u1@d1" gives user name "u1" and, when there is no
					// "vhost" key, vhost "d1". A jid without '@' and no vhost throws; the catch
					// logs it, members keeps the entries built so far and the adapter is not
					// replaced.
					String[] id = m.getString("jid").split("@");
					gim.setUserName(id[0]);
					gim.setVhost(m.has("vhost") ? m.getString("vhost"):id[1]);
					if (m.has("name")) {
						gim.setName(m.getString("name"));
					}
					if (m.has("organization")) {
						gim.setUnit(m.getString("organization"));
					}
					if (m.has("designation")) {
						gim.setDesignation(m.getString("designation"));
					}
					members.add(gim);
				}
				// This adapter is built with hasExternalMembers false, so external-member marking
				// stays off on the list path.
				contactAdapter = new ContactAdapter((members != null? new ArrayList<>(members) : members), GroupDetail.this, GroupDetail.this, false);
				contactRecyclerView.setVisibility(View.VISIBLE);
				contactRecyclerView.setAdapter(contactAdapter);
				contactAdapter.refresh();
				memberCountView.setText(contactAdapter.getCount()+" Members");
				contactRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
			} catch (Exception e) {
				AppLogger.logError(e.getMessage(), e);
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Reads the members of id from the local store into the members field; a null id leaves
	 * members as it was. It does not touch the adapter, so callers must pass the new list to
	 * contactAdapter themselves.
	 */
	public final void loadMembers(String id) {
		if (id == null) {
			return;
		}
		members = new ArrayList<GimContact>();
		ContactManager dm = new ContactManager(getApplicationContext());
		members = dm.getGroupMembers(id);
		// When nothing is stored (null, or empty for a non-broadcast), a background thread asks
		// the server to sync the group. loadMembers does not wait for it, so this call keeps the
		// stored result, which may be null or empty.
		if (members == null || (members.size() < 1 && !isBroadcast)) {
			new Thread(() -> {
				syncGroup(id);
			}).start();
		}
		memberCountView = findViewById(R.id.count);
	}

	/**
	 * Runs the blocking GroupManager sync and only logs IO or JSON failures, so callers learn
	 * nothing about the outcome. It must run on a worker thread, as loadMembers does.
	 */
	public static void syncGroup(String id){
		try {
			GroupManager gm = new GroupManager();
			gm.syncGroupDetails(id, 0L);
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e);
		} catch (JSONException e) {
			AppLogger.logError(e.getMessage(), e);
		}
	}

	// custome alert dialog for selection and description
	public final void showMemberActionDialog(GimContact member) {
		// Builds a spinner dialog whose third entry reads "Grant" or "Remove Admin Right"
		// depending on the member's current affiliation, which must not be null. Picking an entry
		// fills in the message and sets selectedContact; Send hands the chosen position to
		// applyMemberAction.
		final GimContact contact = member;
		String[] arraySpinner = new String[] {"Select Action     ","Remove From Group","Admin Right"};
		if(!member.getGroupAffiliation().equalsIgnoreCase("Admin")){
			arraySpinner[2]="Grant Admin Right ";
		}else{
			arraySpinner[2]="Remove Admin Right ";
		}

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_alert_dialog);
		dialog.setCancelable(true);
		final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerSelection);
		final TextView textViewMessage = (TextView) dialog.findViewById(R.id.tvMessage);
		final TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
		final EditText etInputMessage = (EditText) dialog.findViewById(R.id.etInputMessage);
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item, arraySpinner);
		adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		spinner.setAdapter(adapter);
		etInputMessage.setVisibility(View.GONE);
		tvDescription.setVisibility(View.GONE);
		btnSend.setVisibility(View.VISIBLE);
		textViewMessage.setVisibility(View.GONE);
		btnSend.setClickable(false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "Select Action" placeholder, so it clears selectedContact.
				// Positions 1 (remove) and 2 (admin toggle) point it at this member.
				switch (position) {
					case 0:
						textViewMessage.setText("Select an option");
						tvDescription.setText("Please select an action from the above list");
						tvDescription.setVisibility(View.VISIBLE);
						etInputMessage.setVisibility(View.GONE);
						btnSend.setVisibility(View.VISIBLE);
						btnSend.setClickable(false);
						selectedContact = null;
						break;
					case 1:
						textViewMessage.setText("Remove User");
						tvDescription.setVisibility(View.VISIBLE);
						tvDescription.setText("Are you sure you want to remove " + contact.getName() + " from the group?");
						etInputMessage.setVisibility(View.GONE);
						btnSend.setVisibility(View.VISIBLE);
						btnSend.setClickable(true);
						selectedContact = contact;
						break;
					case 2:
						textViewMessage.setText("Admin Role");
						tvDescription.setVisibility(View.VISIBLE);
						if(!contact.getGroupAffiliation().equalsIgnoreCase("Admin")) {
							tvDescription.setText("Are you sure you want to make " + contact.getName() + " Admin of this group?");
						}else{
							tvDescription.setText("Are you sure you want to revoke Admin role from "+ contact.getName()+"?");
						}
						etInputMessage.setVisibility(View.GONE);
						btnSend.setVisibility(View.VISIBLE);
						btnSend.setClickable(true);
						selectedContact = contact;
						break;
					default:
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		btnCancel.setOnClickListener(v -> closeDialog(dialog,v));
		// Send reads the spinner position at the moment of the click.
		btnSend.setOnClickListener(view -> applyMemberAction(spinner, dialog, contact, view));
		dialog.show();
	}

	/**
	 * Re-reads the group record and members after a change or a refresh broadcast, then updates
	 * the header, images, role flags and list. Broadcast lists return at once.
	 */
	public final void refreshGroupInfo() {
		if(isBroadcast)
			return;
		boolean groupFound = false;
		ContactManager contactManager = new ContactManager(getApplicationContext());
		try {
			try {
				ChatGroup info = contactManager.getGroup(groupJid);

				if(info!=null) {
					groupFound = true;
					String title = info.getTitle();
					String groupImage = info.getImage();
					String banner = info.getBanner();
					if (title == null) {
						title = groupJid;
					}
					groupTitle = title;
					groupDescription = info.getDescription();

					// The image and banner are loaded from their stored values unchanged, with
					// disk and memory caching off, so a picture that has just changed is fetched
					// again.
					GlideUrl glideUrl = null;
					LazyHeaders headers = new LazyHeaders.Builder().addHeader("Authorization", "Bearer "+ UserSession.getAuthToken()).build();
					// As in onCreate, a group without an image or banner keeps what the screen shows.
					if (groupImage != null && !groupImage.isEmpty()) {
					glideUrl = new GlideUrl(groupImage, headers);

					Glide
							.with(getApplicationContext())
							.load(glideUrl)
							.apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.skipMemoryCache(true)
							.into((ImageView) findViewById(R.id.imLogoTop));
					}

					RequestOptions errorOption = new RequestOptions();
					errorOption.placeholder(R.drawable.background_fill);
					errorOption.error(R.drawable.background_fill);
					glideUrl = null;

					if (banner != null && !banner.isEmpty()) {
					glideUrl = new GlideUrl(banner, headers);
					Glide
							.with(getApplicationContext())
							.load(glideUrl)
							.apply(errorOption)
							.apply(new RequestOptions().centerCrop())
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.skipMemoryCache(true)
							.into(bannerImage);
					}

					setTitle(title);
					titleView.setText(title);
					subtitleView.setText(info.getDescription());
					if (info.getGroupType() != null && info.getGroupType().equalsIgnoreCase("3")) {
						isOwner = true;
					}
				}
				GimContact ct = contactManager.getGroupMember(groupJid, UserSession.getUserJid());
				if(ct!=null) {
					if ("Admin".equalsIgnoreCase(ct.getGroupAffiliation())) {
						isAdmin = true;
					}
				}
				// Only unarchived groups reload their members. The adapter then gets a copy, and
				// the count is reset from it.
				if(info!=null && !info.isArchived()) {
					loadMembers(groupJid);
					contactAdapter.setContacts(members != null ? new ArrayList<>(members) : members);
					memberCountView.setText(contactAdapter.getCount() + " Members");
					contactAdapter.refresh();
				}
			} catch (Exception e) {
				AppLogger.logError(e.getMessage(), e);
			}
		} finally {
			// Without a local record the header falls back to the jid and to the default profile
			// picture under the configured base URL.
			if (!groupFound) {
				setTitle(groupJid);
				titleView.setText("Group Name");
				toolbar.setTitle("Group Name");
				String url = PreferenceStore2.getBaseUrl(GIMApplication.getAppContext())+"/resources/img/profile2.png";
				Glide
						.with(getApplicationContext())
						.load(url)
						.apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(20)))
						.into((ImageView) findViewById(R.id.imLogoTop));
			}
		}

        // The external notice is hidden first and shown again only if a current member still has
        // account status "U".
        findViewById(R.id.txtExternalMember).setVisibility(View.GONE);
		if (hasExternalMembers && members != null) {
			for (GimContact contact : members) {
				if (contact != null && contact.getAccountStatus() != null && contact.getAccountStatus().equalsIgnoreCase("U")) {
					findViewById(R.id.txtExternalMember).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onFavouriteToggled(GimContact contact) {
		// Acts only for admins; a non-admin's tap does nothing. Tapping one's own row shows "It's
		// You." while others remain, or offers to leave when the user is the last member. Tapping
		// any other row opens the member action dialog.
		if (isAdmin) {
			if (contact != null) {
				if (UserSession.getUserJid().equalsIgnoreCase(contact.getJid())) {
					if (contactAdapter.getCount() > 1) {
						SKToast.show(this, "It's You.");
					} else {
						AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialog);
						dialog.setTitle("Leave Group");
						dialog.setMessage("Are you sure you want to leave this group");
						dialog.setPositiveButton("Yes", this::leaveGroup);
						dialog.setNegativeButton("No ", (dialog1, which) -> dismissLeaveDialog(dialog1, which));
						AlertDialog exitGroup = dialog.create();
						exitGroup.show();
					}
				} else {
					showMemberActionDialog(contact);
				}
			}
		}
	}

	/**
	 * Case-insensitive substring match on the display name. An empty filter matches everyone. A
	 * member with a null name throws here; a null members list matches no one.
	 */
	public void filterMembers(String filterString) {
		List<GimContact> gc = new ArrayList<>();
		for (GimContact c: members != null ? members : Collections.<GimContact>emptyList()) {
			String name = c.getName();
			if (name.toLowerCase(Locale.ENGLISH).contains(filterString.toLowerCase(Locale.ENGLISH))) {
				gc.add(c);
			}
		}
		// The filtered list goes only to the adapter while members stays whole, so a shorter
		// filter widens the result again.
		contactAdapter.updateContacts(gc);
	}

	/**
	 * No-op handlers for Cancel buttons; an AlertDialog dismisses itself after any button click.
	 */
	private static void ignoreDialogClick(DialogInterface dialog, int which){
	}
	
	private static void ignoreEditTitleClick(DialogInterface dialog, int which){
	}
	
	private static void ignoreRemoveImageClick(DialogInterface dialog1, int which){
	}
	
	private static void ignoreRemoveCoverClick(DialogInterface dialog, int which){
	}
	
	private static void ignoreEditDescriptionClick(DialogInterface dialog, int which){
	}
	
	/**
	 * Only an empty title is rejected here. The <, > and & check happens in updateGroupAttribute
	 * on the worker thread, and its message comes back as a toast.
	 */
	private void updateTitle(EditText input, DialogInterface dialog, int whichButton) {
		if (input.getText()==null || input.getText().length()<1){
			SKToast.show(this,"Enter a valid group name");
		}else{
			new GroupActionTask().execute(new String[]{"UPDATE_TITLE",input.getText().toString()});
		}
	}
	
	/**
	 * Same rule as updateTitle, applied to the description.
	 */
	private void updateDescription(EditText input, DialogInterface dialog, int whichButton) {
		if (input.getText()==null || input.getText().length()<1){
			SKToast.show(this,"Enter a valid group description");
		}else{
			new GroupActionTask().execute(new String[]{"UPDATE_DESCRIPTION",input.getText().toString()});
		}
	}
	
	/**
	 * Removal sends the literal value "X" as the photo attribute through the normal update path.
	 */
	private void removeGroupImage(DialogInterface dialog1, int which) {
		new GroupActionTask().execute(new String[]{"UPDATE_IMAGE","X"});
	}
	
	/**
	 * Cover removal sends the literal value "X" as the cover_image attribute.
	 */
	private void removeGroupCover(DialogInterface dialog1, int which) {
		new GroupActionTask().execute(new String[]{"UPDATE_COVER","X"});
	}
	
	/**
	 * Blocking PUT that sets one attribute of the group on the server. On success it syncs the
	 * group into the local store before returning "success"; any other return is a message for the
	 * user, or "Error".
	 */
	public final String updateGroupAttribute(String attr, String value) throws IOException, JSONException {
		// An empty value returns "No value." without sending a request.
		if (value == null || value.isEmpty()) {
			return "No value.";
		}
		// Title and description must not contain <, > or &; image and cover values are not
		// checked.
		if ((attr.equalsIgnoreCase("UPDATE_TITLE")||attr.equalsIgnoreCase("UPDATE_DESCRIPTION"))
				&&(value.isEmpty() || value.contains("<") || value.isEmpty() || value.contains(">")|| value.isEmpty() || value.contains("&"))) {
			return "Invalid characters in input value. <,>,& are not allowed";
		}
		String at = "";

		// Action names map to server attribute names; an unknown action leaves the name empty.
		if (attr.equalsIgnoreCase("UPDATE_TITLE")) {
			at = "title";
		} else if (attr.equalsIgnoreCase("UPDATE_DESCRIPTION")) {
			at = "description";
		} else if (attr.equalsIgnoreCase("UPDATE_IMAGE")) {
			at = "photo";
		} else if (attr.equalsIgnoreCase("UPDATE_COVER")) {
			at = "cover_image";
		}
		// With groupJid "g1@d1", id is "g1", domain is "d1" and the URL becomes <endpoint>/g1/d1.
		String[] ids = (groupJid).split("@");
		String id = ids[0];
		String domain = ids[1];
		String endpoint = String.format(PreferenceStore.getEndpoint(GIMApplication.getAppContext(), "group-management"));
		// Each call builds a new client with pinned certificates from DefaultRequestOptions, 10 s
		// connect and read timeouts and a 30 s write timeout.
		OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create()).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10,TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
		String url = endpoint+"/"+id + "/" + domain;
		
		// The body is {"attr_name": at, "attr_val": value}. For images the value is the Base64
		// JPEG from encodeBitmap.
		JSONObject i = new JSONObject();
		i.put("attr_name", at);
		i.put("attr_val", value);
		
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), i.toString());
		Request request = new Request.Builder().url(url)
				.header("Authorization", "Bearer "+ UserSession.getAuthToken())
				.header("Content-Type","application/json")
				.header("Accept","application/json")
				.put(body)
				.build();
		
		Response response = null;
		
		// execute() blocks, so this must run off the UI thread, as GroupActionTask does. An
		// IOException propagates to the task and becomes "Network error".
		response = client.newCall(request).execute();
		
		if (response.isSuccessful()) {
			String resp = response.body().string();
			JSONObject jo = new JSONObject(resp);
			response.close();
			
			// A 2xx reply whose status is neither success nor error falls through to "Error".
			if (jo.has("status") && jo.getString("status").equalsIgnoreCase("success")) {
				new GroupManager().syncGroupDetails(groupJid, 0L);
				return "success";
			} else if (jo.has("status") && jo.getString("status").equalsIgnoreCase("error")) {
				if (jo.has("message")) {
					return jo.getString("message");
				}
				return "Error";
			}
		} else {
			// On HTTP failure the body is logged and, for code AUTH003, a token refresh is forced.
			// Nothing is retried here and the caller still gets "Error".
			try {
				String resp = response.body().string();
				JSONObject jo = new JSONObject(resp);
				AppLogger.logError("API Call "+resp, null);
				
				if(jo.has("code")){
					if(jo.getString("code").equalsIgnoreCase("AUTH003")){
						SessionManager.refreshTokenIfExpired(true);
					}
				}
			} catch (Exception e){
				AppLogger.logError(e.getMessage(), e);
			}
		}
		return "Error";
	}

	private static void dismissDisperseDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	/**
	 * Asks before dispersal: Yes runs disperseGroup and No only dismisses.
	 */
	private void showDisperseGroupDialog(View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialog);
		dialog.setTitle("Disperse Group");
		dialog.setMessage("Are you sure you want to disperse this group");
		dialog.setPositiveButton("Yes", this::disperseGroup);
		dialog.setNegativeButton("No ", (dialog1, which) -> {dismissDisperseDialog(dialog1, which);});
		AlertDialog disperseGroup = dialog.create();
		disperseGroup.show();
	}
	
	/**
	 * Dialog with a single email field; Ok passes the text to subscribeByEmail for a format check.
	 */
	private void showAddEmailDialog(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialog);

		alert.setTitle("Enter email ID");

		LinearLayout layout = new LinearLayout(this);
		  layout.setOrientation(LinearLayout.VERTICAL);
		  
		  LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT);
		  
		  // setMargins takes pixels, not dp, so the gaps vary with screen density.
		  lp2.setMargins(40, 30, 40, 0);
		  
		  final EditText input = new EditText(this);
		  input.setLayoutParams(lp2);
		  
		    // Set an EditText view to get user input
		    final EditText finput = input;
		    finput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		    finput.setHint("Email ID");
		    finput.setMaxLines(1);
		  
		  layout.addView(finput,lp2);
		  alert.setView(layout);
		  
		  alert.setPositiveButton("Ok", (dialog, whichButton) -> subscribeByEmail(finput, dialog, whichButton));
		  alert.setNegativeButton("Cancel", (dialog, whichButton) -> ignoreDialogClick(dialog, whichButton));
		AlertDialog alert1 = alert.create();
	    
		alert1.show();
		input.requestFocus();
		
		// getButton returns the buttons only once the dialog has been shown, so the colours are
		// set after show().
		alert1.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
		alert1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
	        
	}
	
	/**
	 * Only text matching Patterns.EMAIL_ADDRESS is sent. Anything else gets an "Invalid email
	 * address" toast, and the dialog closes either way.
	 */
	private void subscribeByEmail(EditText input, DialogInterface dialog, int whichButton) {
		if (Patterns.EMAIL_ADDRESS.matcher(input.getText()).matches()){
			new GroupActionTask().execute(new String[]{"SUBSCRIBE_MEMBERS_EMAIL",input.getText().toString()});
		} else {
			SKToast.show(this, "Invalid email address");
		}
	}
	
	/**
	 * Resolves an email to an account jid with a POST to the contact-email endpoint, then adds
	 * that jid as a plain member (affiliation 1) through addMembers.
	 */
	public final String addMemberByEmailApi(String email) throws IOException, JSONException {
		if (email == null || email.isEmpty()) {
			return "No members selected";
		}
		String[] ids = (groupJid).split("@");
		String id = ids[0];
		String domain = ids[1];
		String endpoint = String.format(PreferenceStore.getEndpoint(getApplicationContext(), "contact-email"));
		OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create()).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10,TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
		
		JSONObject job = new JSONObject();
		// The body is {"key": email}, and it is posted to the endpoint URL unchanged.
		job.put("key", email);
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), job.toString());
		
		Request request = new Request.Builder().url(endpoint)
				.header("Authorization", "Bearer "+ UserSession.getAuthToken())
				.header("Content-Type","application/json")
				.header("Accept","application/json")
				.post(body)
				.build();
		
		Response response = null;
		
		response = client.newCall(request).execute();
		
		if (response.isSuccessful()) {
			String resp = response.body().string();
			JSONObject jo = new JSONObject(resp);
			response.close();
			
			if (jo.has("status") && jo.getString("status").equalsIgnoreCase("success")) {
				// A success reply without "data" means no account matched the email.
				if (jo.has("data")) {
					JSONObject res = jo.getJSONObject("data");
					String jid = res.getString("jid");
					ContactManager cm = new ContactManager(getApplicationContext());
					// The local member check catches existing members, but it only sees members
					// already synced to this device.
					GimContact gc = cm.getGroupMember(groupJid, jid);
					if (gc != null) {
						return "This account is already a member of this group.";
					}
					// Runs on the same worker thread, so the add request follows straight after
					// the lookup.
					return addMembers(jid, 1);
				}
				return "Email not available in Sandes";
				
			} else if (jo.has("status") && jo.getString("status").equalsIgnoreCase("error")) {
				if (jo.has("message")) {
					return jo.getString("message");
				}
				return "Error";
			}
		} else {
			try {
				String resp = response.body().string();
				JSONObject jo = new JSONObject(resp);
				AppLogger.logError("API Call "+resp, null);
				
				if(jo.has("code")){
					if(jo.getString("code").equalsIgnoreCase("AUTH003")){
						SessionManager.refreshTokenIfExpired(true);
					}
				}
			} catch (Exception e){
				AppLogger.logError(e.getMessage(), e);
			}
		}
		return "Error";
	}
	
	/**
	 * Yes handler of the disperse dialog; the request and the result toast happen in
	 * GroupActionTask.
	 */
	private void disperseGroup(DialogInterface dialog, int which) {
		new GroupActionTask().execute(new String[]{"DISPERSE_GROUP",UserSession.getUserJid()});
	}
	
	/**
	 * Blocking GET to <endpoint>/<id>/<domain>/disperse. On success the group is deactivated
	 * locally, the XMPP room is left and "success" is returned; server codes GRP010 and GRP011 get
	 * their own messages.
	 */
	public final String disperseGroupApi() throws IOException, JSONException {
		String[] ids = (groupJid).split("@");
		String id = ids[0];
		String domain = ids[1];
		String endpoint = String.format(PreferenceStore.getEndpoint(GIMApplication.getAppContext(), "group-management"));
		OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create()).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10,TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
		String url = endpoint + "/" + id + "/" + domain + "/disperse";
		Request request = new Request.Builder().url(url)
				.header("Authorization", "Bearer "+ UserSession.getAuthToken())
				.header("Content-Type","application/json")
				.header("Accept","application/json")
				.get()
				.build();
		
		Response response = null;

		response = client.newCall(request).execute();

		if (response.isSuccessful()) {
			String resp = response.body().string();
			JSONObject jo = new JSONObject(resp);
			response.close();
			if (jo.has("status") && jo.getString("status").equalsIgnoreCase("success")) {
				GroupManager gm = new GroupManager();
				// Local deactivation comes before leaving the room, and both use the rebuilt jid
				// id@domain.
				gm.deactivateGroup(id+"@"+domain);
				GIMXMPPConnection
						.getInstance(GIMApplication.getAppContext())
						.leaveRoom(id+"@"+domain);
				return "success";
			} else if (jo.has("status") && jo.getString("status").equalsIgnoreCase("error")) {
				if (jo.has("message")) {
					return jo.getString("message");
				}
				return "Error";
			}
		} else {
			// Here a parsed error body returns "Error" from inside the try. The final return
			// covers a parse failure and a 2xx reply with an unknown status.
			try {
				String resp = response.body().string();
				JSONObject jo = new JSONObject(resp);
				if(jo.has("code")){
					String code = jo.getString("code");
					if ("GRP010".equalsIgnoreCase(code)) {
						return "Failed to disperse group.";
					} else if ("GRP011".equalsIgnoreCase(code)) {
						return "Group already dispersed.";
					} else if ("AUTH003".equalsIgnoreCase(code)) {
						SessionManager.refreshTokenIfExpired(true);
					}
				}
				return "Error";
			} catch (Exception e){
				AppLogger.logError(e.getMessage(), e);
			}
		}
		return "Error";
	}
	
	private void closeDialog(Dialog dialog, View view) {
		dialog.dismiss();
	}
	
	private static void dismissLeaveDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	/**
	 * leaveGroup and exitGroup both queue EXIT_FROM_GROUP with the user's own jid. leaveGroup
	 * serves the last-member dialog in onFavouriteToggled, and exitGroup serves the exit button.
	 */
	private void leaveGroup(DialogInterface dialog, int which) {
		new GroupActionTask().execute(new String[]{"EXIT_FROM_GROUP",UserSession.getUserJid()});
	}

	/**
	 * Asks before exiting: Yes runs exitGroup and No only dismisses.
	 */
	private void showExitGroupDialog(View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialog);
		dialog.setTitle("Exit from Group");
		dialog.setMessage("Are you sure you want to exit from this group");
		dialog.setPositiveButton("Yes", this::exitGroup);
		dialog.setNegativeButton("No ", (dialog1, which) -> { dismissExitDialog(dialog1, which);});
		AlertDialog disperseGroup = dialog.create();
		disperseGroup.show();
	}

	private static void dismissExitDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	private void exitGroup(DialogInterface dialog, int which) {
		new GroupActionTask().execute(new String[]{"EXIT_FROM_GROUP",UserSession.getUserJid()});
	}

	/**
	 * Used for the current user's own exit: a GET to .../member/<jid> with the user's own jid, as
	 * removeMember does for others. On success the room is left in the same way as for dispersal.
	 */
	public final String exitGroupApi(String jid) throws IOException, JSONException {
		if (jid == null || jid.isEmpty()) {
			return "No members selected";
		}

		String[] ids = (groupJid).split("@");
		String id = ids[0];
		String domain = ids[1];
		String endpoint = String.format(PreferenceStore.getEndpoint(GIMApplication.getAppContext(), "group-management"));
		OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create()).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10,TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
		// For example, user "u1@d1" leaving "g1@d1" gives <endpoint>/g1/d1/member/u1@d1.
		String url = endpoint + "/" + id + "/" + domain + "/member/" + jid;
		Request request = new Request.Builder().url(url)
				.header("Authorization", "Bearer "+ UserSession.getAuthToken())
				.header("Content-Type","application/json")
				.header("Accept","application/json")
				.get()
				.build();

		Response response = null;

		response = client.newCall(request).execute();

		if (response.isSuccessful()) {
			String resp = response.body().string();
			JSONObject jo = new JSONObject(resp);
			response.close();
			if (jo.has("status") && jo.getString("status").equalsIgnoreCase("success")) {
				GroupManager gm = new GroupManager();
				gm.deactivateGroup(id+"@"+domain);
				GIMXMPPConnection
						.getInstance(GIMApplication.getAppContext())
						.leaveRoom(id+"@"+domain);
				return "success";
			} else if (jo.has("status") && jo.getString("status").equalsIgnoreCase("error")) {
				if (jo.has("message")) {
					return jo.getString("message");
				}
				return "Error";
			}
		} else {
			try {
				String resp = response.body().string();
				JSONObject jo = new JSONObject(resp);
				AppLogger.logError("API Call "+resp, null);

				if(jo.has("code")){
					if(jo.getString("code").equalsIgnoreCase("AUTH003")){
						SessionManager.refreshTokenIfExpired(true);
					}
				}
			} catch (Exception e){
				AppLogger.logError(e.getMessage(), e);
			}
		}
		return "Error";
	}

	/**
	 * Opens GIMBroadcastMessage with TARGET set to ADD_TO_GROUP and this group's jid, under
	 * request code 199. Its result is handled in onActivityResult.
	 */
	private void openAddMembers(View view) {
		Intent intent=new Intent(getApplicationContext(),GIMBroadcastMessage.class);
		intent.putExtra("TARGET", "ADD_TO_GROUP");
		intent.putExtra("GROUP_JID", groupJid);
		startActivityForResult(intent, 199);
	}
	
	@Override
	public void onContactRemoved(GimContact contact) {
		
		// Opens a one-to-one ChatUI with the tapped member, marked as neither a list nor a group
		// message. Tapping one's own row only shows a toast.
		if(!UserSession.getUserJid().equalsIgnoreCase(contact.getJid())){
			Intent intent = new Intent(getApplicationContext(), ChatUI.class);
			intent.putExtra("EXTRA_CONTACT_JID", contact.getJid());
			intent.putExtra("IS_LIST_MESSAGE", "N");
			intent.putExtra("IS_GROUP_MESSAGE", "N");
			startActivity(intent);
		}else{
			SKToast.show(getApplicationContext(), "Its you!!");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 199 with RESULT_OK: the returned jid string goes whole to addMembers, which
		// splits it on commas.
		if (resultCode==RESULT_OK && requestCode==199) {
			String jid = data.getStringExtra("EXTRA_CONTACT_JID");
			if(jid!=null && !jid.isEmpty()) {
				new GroupActionTask().execute(new String[]{"SUBSCRIBE_MEMBERS", jid});
			}
		} else if (requestCode == 203) { // result of the image crop screen
			// The crop result is parsed for any result code. On success the cropped file is
			// decoded, re-encoded as JPEG and sent as Base64 to the image or cover update.
			CropImageView.CropResult ret = new CropImageContract().parseResult(resultCode, data);
			if (resultCode == Activity.RESULT_OK) {
				try {
					Uri resultUri = ret.getUriContent();
					// decodeStream returns null for an unreadable file; encodeBitmap then throws,
					// the catch only logs and nothing is sent.
					Bitmap checkBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(resultUri));
					String s = encodeBitmap(checkBitmap);
				
					if (isImageEdit) {
						new GroupActionTask().execute(new String[]{"UPDATE_IMAGE",s});
					} else {
						new GroupActionTask().execute(new String[]{"UPDATE_COVER",s});
					}
				} catch (Exception ex) {
					AppLogger.logError(ex.getMessage(), ex);
				}
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				ret.getError();
			}
		}
	}
	
	/**
	 * Acts on the spinner position when Send is tapped: 0 keeps the dialog open with a toast, 1
	 * removes the member and 2 toggles Admin. The toggle sends GRANT_MEMBER_PREVILEGE (re-add with
	 * affiliation 1) for a current admin and GRANT_ADMIN_PRIVILEGE (affiliation 3) otherwise.
	 */
	private void applyMemberAction(Spinner spinner, Dialog dialog, GimContact contact, View arg0) {
		switch (spinner.getSelectedItemPosition()) {
			case 0:
				Toast.makeText(this, "Please select an option", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (selectedContact != null) {
					new GroupActionTask().execute(new String[]{"UNSUBSCRIBE_MEMBER",selectedContact.getJid()});
					dialog.dismiss();
				} else {
					Toast.makeText(this, "Please select a member", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if(contact.getGroupAffiliation().equalsIgnoreCase("Admin")){
					new GroupActionTask().execute(new String[]{"GRANT_MEMBER_PREVILEGE",selectedContact.getJid()});
				}else{
					new GroupActionTask().execute(new String[]{"GRANT_ADMIN_PRIVILEGE",selectedContact.getJid()});
				}
				dialog.dismiss();
				break;
			default:
				dialog.dismiss();
				break;
		}
	}
	
	/**
	 * Blocking POST that adds members or changes their affiliation. Each comma-separated jid
	 * becomes {"jid", "affiliation", "role": 1}, so "u1@d,u2@d" with affiliation 3 sends two
	 * entries with affiliation 3. Role changes reuse this call with affiliation 1 or 3.
	 */
	public final String addMembers(String jids, int affiliation) throws IOException, JSONException {
		if (jids == null || jids.isEmpty()) {
			return "No members selected";
		}
		// Parts are not trimmed, so "u1@d, u2@d" keeps the leading space in the second jid.
		String[] sjids = jids.split(",");
		JSONObject job;
		JSONArray jMembers = new JSONArray();
		
		for (String jid: sjids) {
			job = new JSONObject();
			job.put("jid", jid);
			job.put("affiliation",affiliation);
			job.put("role",1);
			
			jMembers.put(job);
		}
		String[] ids = (groupJid).split("@");
		String id = ids[0];
		String domain = ids[1];
		String endpoint = String.format(PreferenceStore.getEndpoint(GIMApplication.getAppContext(), "group-management"));
		OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create()).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10,TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
		// The URL is <endpoint>/<id>/<domain>/member, and the body wraps the array as {"member":
		// [...]}.
		String url = endpoint+"/"+id + "/" + domain + "/member";
		
		JSONObject i = new JSONObject();
		i.put("member", jMembers);
		
		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), i.toString());
		Request request = new Request.Builder().url(url)
				.header("Authorization", "Bearer "+ UserSession.getAuthToken())
				.header("Content-Type","application/json")
				.header("Accept","application/json")
				.post(body)
				.build();
		
		Response response = null;
		
		response = client.newCall(request).execute();
		
		if (response.isSuccessful()) {
			String resp = response.body().string();
			JSONObject jo = new JSONObject(resp);
			response.close();
			if (jo.has("status") && jo.getString("status").equalsIgnoreCase("success")) {
				// The local store is synced before returning, so loadMembers in onPostExecute
				// reads the updated list.
				new GroupManager().syncGroupDetails(groupJid, 0L);
				return "success";
			} else if (jo.has("status") && jo.getString("status").equalsIgnoreCase("error")) {
				if (jo.has("message")) {
					return jo.getString("message");
				}
				return "Error";
			}
		} else {
			try {
				String resp = response.body().string();
				JSONObject jo = new JSONObject(resp);
				AppLogger.logError("API Call "+resp, null);
				
				if(jo.has("code")){
					if(jo.getString("code").equalsIgnoreCase("AUTH003")){
						SessionManager.refreshTokenIfExpired(true);
					}
				}
			} catch (Exception e){
				AppLogger.logError(e.getMessage(), e);
			}
		}
		return "Error";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow only finishes this screen.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// open popup menu when button is clicked
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// These item ids must match the branches in onContextItemSelected.
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Select an option");
		menu.add(Menu.NONE, 1, 0, "Edit Title");
		menu.add(Menu.NONE, 2, 0, "Edit Description");
		menu.add(Menu.NONE, 3, 0, "Change Image");
		menu.add(Menu.NONE, 5, 0, "Remove Image");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// check selected menu item
		if (item.getItemId()==1) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialog);
			alert.setTitle("Enter Group Title");
			
			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			input.setText(groupTitle);
			alert.setView(input);
			
			alert.setPositiveButton("Ok", (dialog_, whichButton) -> updateTitle(input,dialog_,whichButton));
			alert.setNegativeButton("Cancel", (dialog, which) -> ignoreEditTitleClick(dialog,which));
			alert.create();
			alert.show();
			
		} else if (item.getItemId()==2) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialog);
			alert.setTitle("Enter Group Description");
			
			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			input.setText(groupDescription);
			alert.setView(input);
			
			alert.setPositiveButton("Ok", (dialog_, whichButton) -> updateDescription(input,dialog_,whichButton));
			alert.setNegativeButton("Cancel", (dialog, which) -> ignoreEditDescriptionClick(dialog,which));
			alert.create();
			alert.show();
		} else if(item.getItemId()==3){
			// Image crop: a fixed 1:1 square requested at 500 x 500, compressed to JPEG at quality
			// 80 and returned under request code 203.
			isImageEdit = true;
			CropImageOptions cropOptions = new CropImageOptions();
			cropOptions.cropShape = CropImageView.CropShape.RECTANGLE;
			cropOptions.guidelines = CropImageView.Guidelines.ON;
			cropOptions.outputRequestWidth = 500; cropOptions.outputRequestHeight = 500;
			cropOptions.aspectRatioX = 500; cropOptions.aspectRatioY = 500; cropOptions.fixAspectRatio = true;
			cropOptions.outputCompressFormat = Bitmap.CompressFormat.JPEG;
			cropOptions.outputCompressQuality = 80;
			startActivityForResult(new CropImageContract().createIntent(this, new CropImageContractOptions(null, cropOptions)), 203);
		} else if(item.getItemId()==4){ // change cover image
			// Cover crop: a fixed 2:1 ratio requested at 4000 x 2000 with the same JPEG settings.
			// isImageEdit false sends the result to UPDATE_COVER.
			isImageEdit = false;
			CropImageOptions cropOptions = new CropImageOptions();
			cropOptions.cropShape = CropImageView.CropShape.RECTANGLE;
			cropOptions.guidelines = CropImageView.Guidelines.ON;
			cropOptions.aspectRatioX = 4000; cropOptions.aspectRatioY = 2000;
			cropOptions.outputRequestWidth = 4000; cropOptions.outputRequestHeight = 2000;
			cropOptions.outputCompressFormat = Bitmap.CompressFormat.JPEG;
			cropOptions.outputCompressQuality = 80;
			cropOptions.fixAspectRatio = true;
			startActivityForResult(new CropImageContract().createIntent(this, new CropImageContractOptions(null, cropOptions)), 203);
		} else if(item.getItemId() == 5) {
			// Removal asks first, then sends the "X" value through removeGroupImage.
			AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialog);
			alert.setTitle("Do you want to remove image?");
			alert.setPositiveButton("Ok", (dialog_, whichButton) -> removeGroupImage(dialog_,whichButton));
			alert.setNegativeButton("Cancel", (dialog, which) -> ignoreRemoveImageClick(dialog,which));
			alert.create();
			alert.show();
		} else if (item.getItemId() == 6) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialog);
			alert.setTitle("Do you want to remove cover image?");
			alert.setPositiveButton("Ok", (dialog_, whichButton) -> removeGroupCover(dialog_,whichButton));
			alert.setNegativeButton("Cancel", (dialog, which) -> ignoreRemoveCoverClick(dialog,which));
			alert.create();
			alert.show();
		}
		// Returns true for every item, so the selection is always treated as handled.
		return true;
	}

	/**
	 * Re-compresses at JPEG quality 100 and Base64-encodes with DEFAULT flags, which wrap lines
	 * every 76 characters. A 30 KB JPEG becomes about 40 KB of text.
	 */
	public final String encodeBitmap(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (pendingCropUri != null && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			
			// Whatever the requestCode, a granted first permission restarts the crop on
			// pendingCropUri with a 150 x 150 output under request code 203; otherwise a toast is
			// shown.
			CropImageOptions cropOptions = new CropImageOptions();
			cropOptions.guidelines = CropImageView.Guidelines.ON;
			cropOptions.outputRequestWidth = 150; cropOptions.outputRequestHeight = 150;
			startActivityForResult(new CropImageContract().createIntent(this, new CropImageContractOptions(pendingCropUri, cropOptions)), 203);
		} else {
			Toast.makeText(this, "Required permissions are not granted", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Source image for the crop that is started after a permission grant. It must be set before
	 * the permission result arrives, or the grant only shows the toast.
	 */
	public Uri pendingCropUri;

	/**
	 * Runs one group action off the UI thread. params[0] names the action and params[1] carries
	 * its argument (jid list, email, text or Base64 image). doInBackground returns "success" or a
	 * message, and onPostExecute reloads data and shows a toast. A progress dialog stays up from
	 * onPreExecute until onPostExecute.
	 */
	public class GroupActionTask extends AsyncTask<String, String,String> {
		public ProgressDialogFragment progressDialog = new ProgressDialogFragment();
		public String action = "";
		
		@Override
		public String doInBackground(String... params) {
			String resp=null;
			// The action is kept so that onPostExecute can choose the follow-up.
			action = params[0];
			try {
				if ("SUBSCRIBE_MEMBERS".equalsIgnoreCase(params[0])) {
					resp = addMembers(params[1],1);
				} else if ("UNSUBSCRIBE_MEMBER".equalsIgnoreCase(params[0])) {
					resp = removeMember(params[1]);
				} else if ("SUBSCRIBE_MEMBERS_EMAIL".equalsIgnoreCase(params[0])) {
					resp = addMemberByEmailApi(params[1]);
				} else if ("EXIT_FROM_GROUP".equalsIgnoreCase(params[0])) {
					resp = exitGroupApi(params[1]);
				} else if ("GRANT_ADMIN_PRIVILEGE".equalsIgnoreCase(params[0])) {
					resp = addMembers(params[1],3);
				} else if ("GRANT_MEMBER_PREVILEGE".equalsIgnoreCase(params[0])) {
					resp = addMembers(params[1],1);
				} else if ("DISPERSE_GROUP".equalsIgnoreCase(params[0])) {
					resp = disperseGroupApi();
				} else if ("UPDATE_TITLE".equalsIgnoreCase(params[0]) ||
						"UPDATE_DESCRIPTION".equalsIgnoreCase(params[0]) ||
						"UPDATE_IMAGE".equalsIgnoreCase(params[0]) ||
						"UPDATE_COVER".equalsIgnoreCase(params[0])) {
					resp = updateGroupAttribute(params[0], params[1]);
				} else {
					// An unknown action returns "Error", which ends up as a toast.
					return "Error";
				}
			} catch (JSONException e) {
				AppLogger.logError(e.getMessage(), e);
				resp = "Data error";
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e);
				resp = "Network error";
			}
			return resp;
		}
		
		@Override
		public void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		public void onPostExecute(String resp) {
			super.onPostExecute(resp);
			progressDialog.dismiss();
			// Add, remove and role changes reload members from the local store, which the API
			// method synced before returning, then reset the adapter and count.
			if (resp != null && resp.equalsIgnoreCase("success") && (action.equalsIgnoreCase("SUBSCRIBE_MEMBERS")||action.equalsIgnoreCase("SUBSCRIBE_MEMBERS_EMAIL"))) {
				SKToast.show(getApplicationContext(), "Member(s) added to group.");
				loadMembers(groupJid);
				contactAdapter.setContacts(members != null ? new ArrayList<>(members) : members);
				memberCountView.setText(contactAdapter.getCount()+" Members");
				contactAdapter.refresh();
			} else if (resp != null && resp.equalsIgnoreCase("success") && action.equalsIgnoreCase("UNSUBSCRIBE_MEMBER")) {
				SKToast.show(getApplicationContext(), "Member removed from group.");
				loadMembers(groupJid);
				contactAdapter.setContacts(members != null ? new ArrayList<>(members) : members);
				memberCountView.setText(contactAdapter.getCount()+" Members");
				contactAdapter.refresh();
			} else if (resp != null && resp.equalsIgnoreCase("success") && action.equalsIgnoreCase("EXIT_FROM_GROUP")) {
				// Exit and dispersal open MainActivity in a new task and finish this screen.
				SKToast.show(getApplicationContext(), "You exited from this group.");
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			} else if (resp != null && resp.equalsIgnoreCase("success") && action.equalsIgnoreCase("GRANT_ADMIN_PRIVILEGE")) {
				SKToast.show(getApplicationContext(), "Admin right granted.");
				loadMembers(groupJid);
				contactAdapter.setContacts(members != null ? new ArrayList<>(members) : members);
				memberCountView.setText(contactAdapter.getCount()+" Members");
				contactAdapter.refresh();
			} else if (resp != null && resp.equalsIgnoreCase("success") && action.equalsIgnoreCase("GRANT_MEMBER_PREVILEGE")) {
				SKToast.show(getApplicationContext(), "Member right granted.");
				loadMembers(groupJid);
				contactAdapter.setContacts(members != null ? new ArrayList<>(members) : members);
				memberCountView.setText(contactAdapter.getCount()+" Members");
				contactAdapter.refresh();
			} else if (resp != null && resp.equalsIgnoreCase("success") && action.equalsIgnoreCase("DISPERSE_GROUP")) {
				SKToast.show(getApplicationContext(), "Group dispersed.");
				loadMembers(groupJid);
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			} else if (resp != null && resp.equalsIgnoreCase("success") && action.equalsIgnoreCase("UPDATE_COVER")) {
				// Title, description, image and cover changes redraw the header through
				// refreshGroupInfo, which reads the record that updateGroupAttribute synced.
				refreshGroupInfo();
				SKToast.show(getApplicationContext(), "Group cover image changed.");
			} else if (resp != null && resp.equalsIgnoreCase("success") && action.equalsIgnoreCase("UPDATE_TITLE")) {
				refreshGroupInfo();
				SKToast.show(getApplicationContext(), "Group title changed.");
			} else if (resp != null && resp.equalsIgnoreCase("success") && action.equalsIgnoreCase("UPDATE_DESCRIPTION")) {
				refreshGroupInfo();
				SKToast.show(getApplicationContext(), "Group description changed.");
			} else if (resp != null && resp.equalsIgnoreCase("success") && action.equalsIgnoreCase("UPDATE_IMAGE")) {
				refreshGroupInfo();
				SKToast.show(getApplicationContext(), "Group image changed.");
			} else {
				// Any other reply, null included, is logged and its text shown as a toast, or a
				// generic message when it is null or empty.
				AppLogger.logError(resp, null);
				if (resp != null && !resp.isEmpty()) {
					SKToast.show(getApplicationContext(), resp);
				} else {
					SKToast.show(getApplicationContext(), "Group management failed.  Please try later.");
				}
			}
			
			// After any action, the admin's exit button is re-evaluated using the current members.
			// Unlike onCreate, this check does not require isOwner.
			if (isAdmin) {
				int adminCount=0;
				for(GimContact c: members != null ? members : Collections.<GimContact>emptyList()){
					if(!(c.getGroupAffiliation()==null || c.getGroupAffiliation().isEmpty())&& "Admin".equalsIgnoreCase(c.getGroupAffiliation())){
						adminCount++;
					}
				}
				if (contactAdapter.getCount() == 1 || adminCount > 1) {
					exitGroupButton.setVisibility(View.VISIBLE);
				} else {
					exitGroupButton.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressDialog.show(getDialogContext(), "Please wait...");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		IntentFilter exitFilter = new IntentFilter();
		// Unregisters from the application context used in onResume. onResume always runs before
		// onPause, so the receiver exists by then.
		getApplication().unregisterReceiver(refreshReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A new receiver on each resume. For REFRESH_GROUP_TAB it compares only the part before
		// '@', so b_from "g1@x" matches groupJid "g1@y" and triggers a refresh.
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch (action) {
					case "in.nic.gimkerala.REFRESH_GROUP_TAB":
						String groupId = intent.getStringExtra("b_from").split("@")[0];
						String jid1 = groupJid.split("@")[0];
						if (groupId.equalsIgnoreCase(jid1)) {
							refreshGroupInfo();
						}
						break;
				}

			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("in.nic.gimkerala.REFRESH_GROUP_TAB");
		// Registered with a permission, so only senders holding it are delivered; on API 33 and
		// later it is also marked as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getApplication().registerReceiver(refreshReceiver, filter, "in.nic.gimkerala.GIMPERMISSION", null, Context.RECEIVER_NOT_EXPORTED);
		else getApplication().registerReceiver(refreshReceiver, filter,"in.nic.gimkerala.GIMPERMISSION", null);
	}

	/**
	 * Blocking GET to <endpoint>/<id>/<domain>/member/<jid> that removes a member. On success the
	 * group is synced locally so that the reload in onPostExecute sees the change.
	 */
	public final String removeMember(String jid) throws IOException, JSONException {
		if (jid == null || jid.isEmpty()) {
			return "No members selected";
		}

		String[] ids = groupJid.split("@");
		String id = ids[0];
		String domain = ids[1];
		String endpoint = String.format(PreferenceStore.getEndpoint(GIMApplication.getAppContext(), "group-management"));
		OkHttpClient client = new OkHttpClient.Builder().certificatePinner(DefaultRequestOptions.create()).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10,TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();
		String url = endpoint+"/"+id + "/" + domain + "/member/"+jid;

		Request request = new Request.Builder().url(url)
				.header("Authorization", "Bearer "+ UserSession.getAuthToken())
				.header("Content-Type","application/json")
				.header("Accept","application/json")
				.get()
				.build();

		Response response = null;

		response = client.newCall(request).execute();

		if (response.isSuccessful()) {
			String resp = response.body().string();
			JSONObject jo = new JSONObject(resp);
			response.close();
			if (jo.has("status") && jo.getString("status").equalsIgnoreCase("success")) {
				new GroupManager().syncGroupDetails(groupJid, 0L);
				return "success";
			} else if (jo.has("status") && jo.getString("status").equalsIgnoreCase("error")) {
				if (jo.has("message")) {
					return jo.getString("message");
				}
				return "Error";
			}
		}
		// Reached on HTTP failure and also after a 2xx reply whose status is neither success nor
		// error.
		try {
			String resp = response.body().string();
			JSONObject jo = new JSONObject(resp);
			AppLogger.logError("API Call "+resp, null);

			if(jo.has("code")){
				if(jo.getString("code").equalsIgnoreCase("AUTH003")){
					SessionManager.refreshTokenIfExpired(true);
				}
			}
		} catch (Exception e){
			AppLogger.logError(e.getMessage(), e);
		}
		return "Error";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
