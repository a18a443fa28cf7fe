package in.nic.gimkerala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.core.AppInfo;
import app.core.ChatViewHolder;
import app.core.ContactSync;
import app.core.MessageStore2;
import app.core.NotificationHelper;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.JsonObject;
import in.nic.gimkerala.Activities.DigilockerAuthActivity;
import in.nic.gimkerala.Activities.ImageViewer;
import in.nic.gimkerala.Activities.NotificationDirect;
import in.nic.gimkerala.Activities.PinchDoubleTapZoom;
import in.nic.gimkerala.Activities.PreviewImageList;
import in.nic.gimkerala.Activities.ShareActivity;
import in.nic.gimkerala.Activities.VideoViewer;
import in.nic.gimkerala.EditImage.EditActivity;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendServer;

/** Notification taps, sharing from other apps, the image and video viewers, the image editor and DigiLocker. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private Context ctx;
    private BackendServer backend;
    private BackendServer.User alice, bob;
    /**
     * Bob's own Smack connection, separate from the app's singleton; tests use it to send messages
     * to Alice and to receive what the app sends to Bob.
     */
    private XMPPTCPConnection peer;
    /**
     * Filled on Smack's listener thread and drained by peerGets on the test thread, so it needs a
     * thread-safe blocking queue.
     */
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<>();
    /** Contacts outlive a test in the app's stores, so each test's contact gets its own name. */
    private final String bobName = "Bob " + UUID.randomUUID().toString().substring(0, 4);

    /**
     * Registers a back-end user with the given display name and a random ten-digit mobile number
     * beginning with 9. The random part is zero-padded to nine digits, so a draw of 42 gives
     * 9000000042.
     */
    private BackendServer.User user(String name) throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("name", name);
        return backend.addUser("M", "9" + String.format("%09d", new Random().nextInt(1_000_000_000)), "91", profile);
    }

    /**
     * Disconnects the app's XMPP singleton, then clears its private static instance field by
     * reflection, so the next getInstance builds a fresh connection from the current test's
     * context and preferences. The disconnect has to come first, because once the reference is
     * dropped the old connection can no longer be reached to close it.
     */
    private static void forgetConnection() throws Exception {
        GIMXMPPConnection.disconnectManually();
        java.lang.reflect.Field single = GIMXMPPConnection.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
    }

    @Before
    public void signIn() throws Exception {
        // Runs before anything else, so that no connection left by an earlier test, bound to that
        // test's stores, carries over into this one.
        forgetConnection();
        PreferenceStore2.clear();
        ctx = RuntimeEnvironment.getApplication();
        backend = BackendServer.start();
        alice = user("Alice");
        bob = user(bobName);
        // The back end issues Alice's XMPP account, tokens, DigiLocker client settings and
        // endpoint URLs for the named device, and each value is copied under the preference key
        // the app reads.
        JsonObject c = backend.credentialsFor(alice, "device-sharing");
        PreferenceStore.putString(ctx, "xmpp_jid", c.get("jid").getAsString());
        PreferenceStore.putString(ctx, "xmpp_password", c.get("password").getAsString());
        PreferenceStore.putString(ctx, "BACKUP_KEY", c.get("backup_key").getAsString());
        PreferenceStore.putString(ctx, "JWT_ACCESS", c.get("jwt_access").getAsString());
        PreferenceStore.putString(ctx, "JWT_REFRESH", c.get("jwt_refresh").getAsString());
        PreferenceStore.putString(ctx, "DIGILOCKER_CLIENT_ID", c.get("digilocker_client_id").getAsString());
        PreferenceStore.putString(ctx, "DIGILOCKER_SECRET", c.get("digilocker_secret").getAsString());
        // The DigiLocker access token starts empty; the DigiLocker tests compare against this
        // after linking the account or refusing a redirect.
        PreferenceStore.putString(ctx, "DIGILOCKER_ACCESS_TOKEN", "");
        // Each endpoint URL is stored under its own key, for example digilocker-redirect-uri,
        // which the state-mismatch test reads back.
        for (Map.Entry<String, com.google.gson.JsonElement> e : c.getAsJsonObject("endpoints").entrySet()) {
            PreferenceStore.putString(ctx, e.getKey(), e.getValue().getAsString());
        }
        // Sets the signed-in and initialized flags and records the app's current logout flag and
        // APK version, as a finished sign-in leaves them, before the connection is opened.
        PreferenceStore2.setBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.setBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        PreferenceStore2.putString("LAST_APK_VERSION", AppInfo.getApkVersion(ctx), ctx);
        GIMXMPPConnection.getInstance(ctx).connect();
        // Asserted here so that a failed XMPP login fails at this point instead of surfacing later
        // as a missing screen or message.
        assertTrue(GIMXMPPConnection.getInstance(ctx).getXmppConnection().isAuthenticated());
        // Makes Bob a known contact of Alice; the share list shows him by name and the chat screen
        // is opened with his JID.
        new ContactSync(ctx).syncContacts(new ArrayList<>(Arrays.asList(bob.getJid())), false);
        // Bob logs in to the same local server over plain TCP with security disabled; his XMPP
        // user name is the local part of his JID.
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                .setUsernameAndPassword(bob.getJid().split("@")[0], bob.getXmppPassword()).setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        peer.connect().login();
        // Registered after login, so only messages that arrive from then on are queued. The cast
        // to Message holds because the filter passes only message stanzas.
        peer.addAsyncStanzaListener(s -> peerInbox.add((Message) s), StanzaTypeFilter.MESSAGE);
    }

    @After
    public void signOut() throws Exception {
        // Bob's connection is closed first, then the app's, then the back end stops and the
        // preferences are cleared, so the next signIn starts from an empty state.
        peer.disconnect();
        forgetConnection();
        BackendServer.stop();
        PreferenceStore2.clear();
    }

    /**
     * Runs the main-looper tasks that are due now; delayed tasks stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls probe until done accepts its value, for at most 60 rounds. Each round advances the
     * main looper's clock by 200 ms and also sleeps 200 ms of real time, so network and XMPP
     * threads can make progress, which gives about 12 s in all. The last value is returned even if
     * done never accepted it, so callers assert on the result to get a meaningful failure.
     */
    private static <T> T await(Supplier<T> probe, Predicate<T> done) throws InterruptedException {
        T value = probe.get();
        for (int i = 0; i < 60 && !done.test(value); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(200);
            value = probe.get();
        }
        return value;
    }

    /** The next screen the app started, which must be of the expected class. */
    private Intent next(Class<?> expected) {
        // Runs pending main-thread work first, so that an activity start posted by a click has
        // been recorded before it is read.
        idle();
        // Consumes the oldest recorded start. Two calls in a row therefore check two starts in
        // order, as the notification test does.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a screen follows", i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Waits up to 10 s of wall time for a message on Bob's connection that matches wanted, and
     * returns null if none arrives. Each round advances the main looper by 100 ms so the app's
     * posted send work runs, then blocks up to 200 ms on the queue. Messages that do not match are
     * removed from the queue and are not seen by later calls.
     */
    private Message peerGets(Predicate<Message> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Message m = peerInbox.poll(200, TimeUnit.MILLISECONDS);
            if (m != null && wanted.test(m)) {
                return m;
            }
        }
        return null;
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Written into the app's external files directory, so the attachment path points at a real
        // file on disk.
        File f = new File(ctx.getExternalFilesDir(null), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private File image(String name, int w, int h) throws Exception {
        File f = new File(ctx.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank w×h ARGB bitmap saved as PNG; the viewer test checks the decoded size, for
            // example 64×48.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** A received media row from Bob, as the download left it. */
    private ChatClass receivedMedia(String type, File f, String caption) {
        // The body is wrapped the way a media message is stored: the file name as the message text
        // and the caption as the media description.
        MessageWrapper w = new MessageWrapper();
        w.setContentType(MessageWrapper.ContentType.MEDIA);
        w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        w.setMessage(f.getName());
        w.setMediaDescription(caption);
        ChatClass row = new ChatClass();
        // A random stanza id keeps each inserted row distinct and lets a test find it again
        // through findMessageByStanzaId.
        row.setStanzaId("P" + UUID.randomUUID());
        row.setChatWithUserName(bob.getJid());
        row.setAuthorUserName(bob.getJid());
        row.setMessage(w.getWrappedMessageToSend());
        row.setMessageType(type);
        row.setMedia(true);
        row.setAttachmentPath(f.getAbsolutePath());
        // Marked as downloaded successfully and read, the state a finished download leaves the row
        // in, with attachmentPath pointing at the file.
        row.setFiledownloadStatus(ChatClass.UploadDownloadStatus.DOWNLOAD_SUCCESS.toString());
        row.setMeReadYN("Y");
        row.setInsert_time(System.currentTimeMillis());
        // Inserted before the chat is opened, so it is the only row in Bob's chat and sits at
        // adapter position 0.
        new MessageStore2(ctx).insertMessage(row);
        return row;
    }

    /**
     * Kept in a field so that, after openChatWithBob returns, tests can pause and stop the chat or
     * click its menu items.
     */
    private ActivityController<ChatUI> chatScreen;

    private RecyclerView openChatWithBob() {
        // setup() runs create, start and resume with Bob's JID in the extra that the chat reads.
        chatScreen = Robolectric.buildActivity(ChatUI.class,
                new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", bob.getJid())).setup();
        idle();
        RecyclerView list = chatScreen.get().findViewById(R.id.reyclerview_message_list);
        // Forces a measure and layout at 1080×1920 so the RecyclerView binds its rows; without
        // bound views, the lookups by adapter position return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void aTappedMessageNotificationOpensItsChat() throws Exception {
        // Bob sends a plain text message wrapped the same way the app wraps its own, with a fresh
        // stanza id.
        MessageWrapper w = new MessageWrapper();
        w.setMessage("see you at five");
        w.setContentType(MessageWrapper.ContentType.TEXT);
        w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        peer.sendStanza(StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice.getJid()))
                .ofType(Message.Type.chat).setBody(w.getWrappedMessageToSend()).build());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the app's unread-message notification; if it never appears, await returns null
        // and the next assertion reports it.
        Notification n = await(() -> shadowOf(nm).getNotification(NotificationHelper.UNREAD_NOTIFICATION_ID), x -> x != null);
        assertNotNull("the message is notified", n);

        // Unwraps the notification's PendingIntent into the intent that a tap would start.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationDirect.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(NotificationDirect.class, tap).setup();
        // NotificationDirect starts two screens, Bob's chat first and MainActivity second, and
        // next consumes them in that order.
        Intent chat = next(ChatUI.class);
        next(in.nic.gimkerala.Activities.MainActivity.class);
        assertEquals(bob.getJid(), chat.getStringExtra("EXTRA_CONTACT_JID"));
        // No group-message extra, so the chat opens as a one-to-one chat.
        assertEquals(null, chat.getStringExtra("IS_GROUP_MESSAGE"));

        chatScreen = Robolectric.buildActivity(ChatUI.class, chat).setup();
        RecyclerView list = chatScreen.get().findViewById(R.id.reyclerview_message_list);
        // Exactly one row, because in this test the store holds nothing for Bob except the
        // notified message.
        assertEquals("the chat lists the notified message", 1, list.getAdapter().getItemCount());
        assertEquals("see you at five", new MessageWrapper(ChatUI.getChatAdapter(chatScreen.get()).getMessage(0).getMessage()).getMessage());
    }

    /** Opens ShareActivity as the platform does for another app's share, and picks Bob's row. */
    private void shareToBob(Intent share) throws Exception {
        // Checks that the manifest's intent filters accept this share, because building
        // ShareActivity directly would skip filter matching.
        assertTrue("the manifest offers the app for " + share.getAction(), ctx.getPackageManager().queryIntentActivities(share, 0)
                .stream().anyMatch(r -> r.activityInfo.name.equals(ShareActivity.class.getName())));
        // setClass keeps the action, type and extras and only sets ShareActivity as the target.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share.setClass(ctx, ShareActivity.class)).setup().get();
        RecyclerView list = screen.chatList;
        // Waits for the chat list to fill; if it stays empty, the search below finds no row and
        // the next assertion fails.
        await(() -> list.getAdapter().getItemCount(), k -> k > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View bobRow = null;
        // Rows are matched by the displayed name. bobName is unique to this test, so contacts left
        // in the stores by earlier tests are never picked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (bobName.equals(((TextView) list.getChildAt(i).findViewById(R.id.share_chat_name)).getText().toString())) {
                bobRow = list.getChildAt(i);
            }
        }
        assertNotNull("Bob is offered as a chat", bobRow);
        bobRow.performClick();
        // Clicking the row opens an AppCompat confirmation dialog, and its positive button
        // confirms the share.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void textSharedFromAnotherAppReachesTheChosenChat() throws Exception {
        shareToBob(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "minutes are at https://example.org/minutes"));
        // The first message with a body that reaches Bob is taken to be the share.
        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("Bob receives the shared text", got);
        assertEquals("minutes are at https://example.org/minutes", new MessageWrapper(got.getBody()).getMessage());
        // The app stored the sent row under the same stanza id that Bob received.
        ChatClass row = new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId());
        assertNotNull("the store holds the sent row", row);
        assertEquals(bob.getJid(), row.getChatWithJid());
        // After sending, the app opens Bob's chat. That start can be posted later, so the test
        // polls with await instead of calling next.
        Intent chat = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), i -> i != null);
        assertEquals(ChatUI.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.getJid(), chat.getStringExtra("EXTRA_CONTACT_JID"));
    }

    @Test
    public void aFileSharedFromAnotherAppGoesToThePreviewOfTheChosenChat() throws Exception {
        // The other app hands the picture as its own content Uri.
        File one = image("dock1.png", 40, 30);
        // A Uri under another app's authority; Robolectric's content resolver serves the PNG's
        // bytes for it, as a gallery would.
        Uri gallery = Uri.parse("content://com.example.gallery/images/dock1.png");
        shadowOf(ctx.getContentResolver()).registerInputStream(gallery, new java.io.ByteArrayInputStream(Files.readAllBytes(one.toPath())));
        shareToBob(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, gallery));
        Intent preview = next(PreviewImageList.class);
        // The preview receives a serialized list of file paths, not Uris. The first path must be a
        // copy inside the app whose name ends in the original name, with the same bytes as the
        // original.
        java.util.List<?> staged = (java.util.List<?>) preview.getSerializableExtra("uriList");
        File copy = new File((String) staged.get(0));
        assertTrue("the content is copied into the app", copy.getName().endsWith("dock1.png") && !copy.equals(one));
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(bob.getJid(), preview.getStringExtra("tojid"));
        // Reading with a default of true makes the assertion fail if the extra is missing, not
        // only if it is true.
        assertEquals(false, preview.getBooleanExtra("isGroupMessage", true));
        PreviewImageList screen = Robolectric.buildActivity(PreviewImageList.class, preview).setup().get();
        assertEquals(1, screen.previewAdapter.getItemCount());
        assertEquals(copy.getAbsolutePath(), screen.filePath);
    }

    @Test
    public void aTappedImageInTheChatOpensImageViewer() throws Exception {
        File photo = image("harbour.png", 64, 48);
        ChatClass row = receivedMedia("IMAGE_RECEIVED", photo, "harbour at dawn");
        RecyclerView list = openChatWithBob();
        ((ChatViewHolder) list.findViewHolderForAdapterPosition(0)).getPreviewImage().performClick();
        // A tap on the image preview opens ImageViewer with the attachment's absolute path in the
        // URL extra.
        Intent open = next(ImageViewer.class);
        assertEquals(photo.getAbsolutePath(), open.getStringExtra("URL"));
        // The chat is paused and stopped and a second of real time is allowed for background work,
        // to check that leaving the chat for the viewer does not remove the row from the store.
        chatScreen.pause().stop();
        Thread.sleep(1000);
        assertNotNull("the chat keeps its messages while the viewer is in front", new MessageStore2(ctx).findMessageByStanzaId(row.getStanzaId()));

        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, open).setup().get();
        ViewGroup frame = viewer.findViewById(R.id.relative);
        // The zoomable image view is the last child added to the frame; its bitmap keeps the PNG's
        // 64×48 size.
        PinchDoubleTapZoom shown = (PinchDoubleTapZoom) frame.getChildAt(frame.getChildCount() - 1);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
        assertEquals("harbour at dawn", ((TextView) viewer.findViewById(R.id.tv1)).getText().toString());

        // Share starts a chooser that wraps a send intent carrying the file Uri of the attachment.
        viewer.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(photo), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Forward returns to ShareActivity marked as a forward, with the row's stanza id inside
        // the JSON data it carries.
        viewer.findViewById(R.id.forward).performClick();
        Intent forward = next(ShareActivity.class);
        assertEquals("YES", forward.getStringExtra("IS_FORWARD"));
        assertTrue(forward.getStringExtra("DATA_JSON_ARRAY").contains(row.getStanzaId()));
    }

    @Test
    public void aSelectedImageIsSharedToOtherAppsThroughTheChooser() throws Exception {
        File photo = image("quay.png", 8, 8);
        receivedMedia("IMAGE_RECEIVED", photo, "quay");
        RecyclerView list = openChatWithBob();
        View row = list.getLayoutManager().findViewByPosition(0);
        // A long press: ACTION_DOWN at the row's centre, the looper advanced 100 ms past the
        // long-press timeout, then ACTION_UP. This selects the row so the chat's menu can share
        // it.
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        idle();
        shadowOf(chatScreen.get()).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aTappedVideoInTheChatPlaysInVideoViewer() throws Exception {
        // The test checks how the player is set up, not what it plays, so the file holds only 2048
        // zero bytes.
        File clip = file("walk.mp4", new byte[2048]);
        receivedMedia("VIDEO_RECEIVED", clip, "the walk");
        RecyclerView list = openChatWithBob();
        ((app.core.MessageViewHolder) list.findViewHolderForAdapterPosition(0)).getRootLayout().performClick();
        Intent open = next(VideoViewer.class);

        ActivityController<VideoViewer> controller = Robolectric.buildActivity(VideoViewer.class, open).setup();
        VideoViewer viewer = controller.get();
        ExoPlayer player = viewer.player;
        assertNotNull("the player is built", player);
        assertTrue(viewer.playerView.getPlayer() == player);
        // The player's current media item has the attachment's file Uri as its local Uri.
        assertEquals(Uri.fromFile(clip), player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue("prepared to play", player.getPlayWhenReady());
        assertEquals("the walk", ((TextView) viewer.playerView.findViewById(R.id.video_description)).getText().toString());
        // The fullscreen icon makes the viewer request landscape orientation.
        viewer.playerView.findViewById(R.id.exo_fullscreen_icon).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());

        // Pausing and stopping the viewer must release the player and set the field to null.
        controller.pause().stop();
        assertEquals("the player is released when the screen goes", null, viewer.player);
    }

    @Test
    public void theImageEditorReturnsTheSavedImageToThePreview() throws Exception {
        File photo = image("quay.png", 80, 60);
        // The intent a chat uses to stage a file: a list of paths, the target and chat JIDs, and
        // the staged flag.
        Intent staged = new Intent(ctx, PreviewImageList.class).putExtra("uriList", new ArrayList<>(Arrays.asList(photo.getAbsolutePath())))
                .putExtra("tojid", bob.getJid()).putExtra("chatWithJid", bob.getJid()).putExtra("hasStagedMedia", true);
        PreviewImageList preview = Robolectric.buildActivity(PreviewImageList.class, staged).setup().get();
        preview.findViewById(R.id.editTextView).performClick();
        // The edit button starts EditActivity for a result with request code 102, which
        // receiveResult below answers with the same intent.
        ShadowActivity.IntentForResult ask = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), ask.intent.getComponent().getClassName());
        assertEquals(102, ask.requestCode);

        EditActivity editor = Robolectric.buildActivity(EditActivity.class, ask.intent).setup().get();
        // Choosing the brush and pressing done saves the image. Saving may finish after the click
        // returns, so the test waits until the editor is finishing before reading its result.
        editor.findViewById(R.id.edit_brush).performClick();
        editor.findViewById(R.id.edit_done).performClick();
        await(editor::isFinishing, f -> f);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String path = shadowOf(editor).getResultIntent().getStringExtra("path");
        assertTrue("the edited image is saved", new File(path).length() > 0);
        // The edited image is saved under a new path; the original file is not written over.
        assertTrue(!path.equals(photo.getAbsolutePath()));

        // Delivers the editor's result code and intent to the preview, as the platform does when
        // the editor returns.
        shadowOf(preview).receiveResult(ask.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue("the preview shows the edited image", !preview.filePath.equals(photo.getAbsolutePath()));

        preview.findViewById(R.id.send).performClick();
        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("Bob receives the image", got);
        // lastPath is the path the preview sent, and it must match the attachment path of the row
        // stored under the stanza id that Bob received.
        assertEquals("the edited image is the one sent", preview.lastPath,
                new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId()).getAttachmentPath());
    }

    /** Selects the one stored row in Bob's chat and taps the DigiLocker action. */
    private void digilockerFromChat() {
        RecyclerView list = openChatWithBob();
        View row = list.getLayoutManager().findViewByPosition(0);
        // The row's centre in list coordinates, so the touch lands on the row wherever it sits in
        // the list.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper is advanced 100 ms past the long-press timeout between down and up, which
        // selects the row instead of tapping it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The chat screen's DigiLocker button acts on the selected row.
        chatScreen.get().findViewById(R.id.digilocker).performClick();
        idle();
    }

    @Test
    public void digilockerLinksTheAccountAndUploadsTheSelectedFile() throws Exception {
        byte[] minutes = "%PDF-1.4 minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        File pdf = file("minutes.pdf", minutes);
        receivedMedia("PDF_RECEIVED", pdf, "");
        digilockerFromChat();
// The first time, with no access token stored, the app asks whether to link the account, and
// accepting opens a VIEW intent at the sign-in URL.
AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), i -> i != null);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The browser: the user consents and the sign-in service redirects to the app's redirect URI.
        HttpURLConnection http = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        // Redirects are not followed, so the Location header, which holds the app's redirect URI,
        // can be passed back as a browsable VIEW intent, the way a browser would.
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(http.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route that redirect URI to DigilockerAuthActivity.
        assertEquals(DigilockerAuthActivity.class.getName(), ctx.getPackageManager().resolveActivity(back, 0).activityInfo.name);

// Built from the redirect intent, the activity exchanges the code for a token and uploads the
// pending file.
DigilockerAuthActivity screen = Robolectric.buildActivity(DigilockerAuthActivity.class, back.setClass(ctx, DigilockerAuthActivity.class)).setup().get();
        String done = ctx.getString(R.string.digilocker_uploaded, "minutes.pdf");
        TextView status = screen.findViewById(R.id.digilocker_status);
        // await returns the last status text it saw, so a different status appears in the failure
        // message.
        assertEquals(done, await(() -> status.getText().toString(), done::equals));
        // The back end keeps uploaded files by path, under the activity's default folder, and they
        // must match the PDF's bytes exactly.
        assertArrayEquals(minutes, backend.getDigilockerFiles().get("/" + DigilockerAuthActivity.DEFAULT_FOLDER + "/minutes.pdf"));
        assertTrue("the account stays linked", !PreferenceStore.getValue(ctx, "DIGILOCKER_ACCESS_TOKEN").isEmpty());

// The chat is destroyed and reopened for a second selection. With a token now stored, the
// DigiLocker action goes straight to DigilockerAuthActivity with the file path, without asking
// again.
chatScreen.pause().stop().destroy();
        digilockerFromChat();
        Intent upload = next(DigilockerAuthActivity.class);
        assertEquals("Y", upload.getStringExtra("FOR_UPLOAD"));
        assertEquals(pdf.getAbsolutePath(), upload.getStringExtra("FILE_PATH"));
    }

    @Test
    public void aDigilockerRedirectWithAnotherStateIsRefused() throws Exception {
        // The saved request state and the state in the redirect differ, so the redirect must be
        // refused before any token is fetched.
        PreferenceStore2.putString("DIGILOCKER_REQUEST_STATE", "4711", ctx);
        Uri forged = Uri.parse(PreferenceStore.getValue(ctx, "digilocker-redirect-uri") + "?code=abc&state=4712");
        DigilockerAuthActivity screen = Robolectric.buildActivity(DigilockerAuthActivity.class,
                new Intent(Intent.ACTION_VIEW, forged).setClass(ctx, DigilockerAuthActivity.class)).setup().get();
        idle();
        assertEquals(ctx.getString(R.string.digilocker_state_mismatch), ((TextView) screen.findViewById(R.id.digilocker_status)).getText().toString());
        // The token stays empty, so the account is not linked.
        assertEquals("", PreferenceStore.getValue(ctx, "DIGILOCKER_ACCESS_TOKEN"));
    }
}
