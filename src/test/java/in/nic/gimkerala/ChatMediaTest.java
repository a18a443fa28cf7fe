/*
 * Exercises sending and receiving chat attachments end to end against a running XMPP server with
 * HTTP file upload. The app signs in as one fresh account, and a plain Smack connection signs in
 * as a second account to act as the peer. Each test drives the chat screen, its preview activities
 * or the recorder under Robolectric, advancing the main looper by hand. It then checks what the
 * peer receives, the bytes served at the uploaded address and the row the message store keeps.
 * Stanzas reaching the peer queue in peerInbox and are drained by peerGets, while store and
 * adapter state are polled with await.
 */
package in.nic.gimkerala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.net.ConnectivityManager;
import androidx.recyclerview.widget.RecyclerView;
import app.core.ChatViewHolder;
import app.core.AppInfo;
import app.core.MessageStore2;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import in.nic.gimkerala.Activities.Preview;
import in.nic.gimkerala.Activities.PreviewFiles;
import in.nic.gimkerala.Activities.PreviewImageList;
import app.core.ThumbnailEncoder;
import app.core.UploadTask;
import app.core.FileInfo;
import app.core.DownloadTask;
import com.google.gson.Gson;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;
import org.robolectric.shadows.ShadowToast;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.impl.JidCreate;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.ChatUI;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.List;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendSettings;
import stubs.backend.XmppRegistrar;

/**
 * Media in the chat (ChatUI): image, file and voice note sent through the attach menu, the preview
 * screens and the recorder, uploaded over https to the local prosody's http_file_share (XEP-0363);
 * a file message from a peer (plain Smack) downloaded into the store.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    /**
     * A random eight-character suffix gives each test instance new account names, so rows, rosters
     * and archives left on the server by earlier runs never match this run's jids.
     */
    private final String alice = "alice" + UUID.randomUUID().toString().substring(0, 8);
    private final String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
    private Context ctx;
    private XMPPTCPConnection peer;
    /**
     * Filled from Smack's listener thread and drained on the test thread by peerGets, so it must
     * be a thread-safe queue. Stanzas that peerGets rejects are removed and lost.
     */
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<>();
    /**
     * Set only by openChat. signOut tears the activity down only when a test opened it.
     */
    private ActivityController<ChatUI> screen;

    /**
     * Order matters: both accounts must exist before either logs in, and every preference must be
     * written before GIMXMPPConnection connects, because the connection and the chat screen read
     * the jid, password, port and login flags from the stores.
     */
    @Before
    public void signIn() throws Exception {
        XmppRegistrar registrar = XmppRegistrar.fromSettings();
        registrar.ensureAccount(alice, "pw-a");
        registrar.ensureAccount(bob, "pw-b");
        int port = BackendSettings.getInt("xmpp.port", 5222);
        ctx = RuntimeEnvironment.getApplication();
        // Granting these permissions up front lets the gallery, file picker and recorder paths run
        // without stopping at a permission request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // The app's XMPP port follows the settings file, as the registrar's and the peer's do.
        PreferenceStore.putString(ctx, "XMPP_PORT", String.valueOf(port));
        PreferenceStore.putString(ctx, "xmpp_jid", alice + "@localhost");
        PreferenceStore.putString(ctx, "xmpp_password", "pw-a");
        PreferenceStore.putString(ctx, "BACKUP_KEY", "0123456789abcdef0123456789abcdef");
        // These flags make the app treat the device as already set up and signed in, so opening
        // ChatUI goes straight to the chat instead of a login or setup flow.
        PreferenceStore2.putBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.putBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        PreferenceStore2.putString("LAST_APK_VERSION", AppInfo.getApkVersion(ctx), ctx);
        // The app's own connection is opened here, so chats exercise the same XMPP session the UI
        // would use.
        GIMXMPPConnection.getInstance(ctx).connect();
        // The peer connects straight to the loopback address with TLS disabled, on the same port
        // as the app. It needs no certificate setup, and it still reaches the server's upload
        // service through Smack.
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(port)
                .setUsernameAndPassword(bob, "pw-b").setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        peer.connect().login();
        // Every incoming message stanza is queued, including bodiless ones such as receipts.
        // Callers therefore filter on a body.
        peer.addAsyncStanzaListener(s -> peerInbox.add((Message) s), StanzaTypeFilter.MESSAGE);
    }

    /**
     * The activity is taken down before either connection closes, so its callbacks do not run
     * against a disconnected session. Clearing PreferenceStore2 resets the login and download
     * flags for the next test.
     */
    @After
    public void signOut() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        peer.disconnect();
        GIMXMPPConnection.disconnectManually();
        PreferenceStore2.clear();
    }

    /**
     * setup() runs the activity through create, start and resume. The extra names the contact
     * whose chat opens, and the idle drains work the activity posted while starting.
     */
    private ChatUI openChat() {
        screen = Robolectric.buildActivity(ChatUI.class,
                new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", bob + "@localhost")).setup();
        idle();
        return screen.get();
    }

    /**
     * Robolectric's main looper is paused, so posted UI work runs only when the test idles it.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the attach menu and taps one of its entries. */
    private static void attach(ChatUI chat, int entry) {
        // The attach button shows a dialog. ShadowDialog.getLatestDialog returns that sheet, so
        // the entry id must belong to a view inside it.
        chat.findViewById(R.id.sendAttachment).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(entry).performClick();
        idle();
    }

    /** The system picker's part: answers the app's pick request with the given files. */
    private static void pick(ChatUI chat, File... files) {
        // The app's pick request is consumed here, so a second call sees the next started
        // activity. The assertion pins the request code the app uses for picks.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(123, request.requestCode);
        // A single file travels only as the intent data. For several files the clip is created
        // from the first and the rest are appended in order, so the clip lists every file while
        // the data still carries the first.
        Intent data = new Intent().setData(Uri.fromFile(files[0]));
        if (files.length > 1) {
            data.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(files[0])));
            for (int i = 1; i < files.length; i++) {
                data.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(files[i])));
            }
        }
        Shadows.shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
    }

    private Message peerGets(Predicate<Message> wanted) throws InterruptedException {
        return peerGets(wanted, 20000);
    }

    /**
     * Each round advances the main looper by 100 ms, letting the app post its send work, then
     * waits up to 200 ms of real time for a stanza. Non-matching stanzas are discarded. For
     * example, 20000 ms allows about 66 rounds of at least 300 ms each. The result is null if
     * nothing matching arrives, which the size-limit and refusal tests rely on.
     */
    private Message peerGets(Predicate<Message> wanted, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Message m = peerInbox.poll(200, TimeUnit.MILLISECONDS);
            if (m != null && wanted.test(m)) {
                return m;
            }
        }
        return null;
    }

    /**
     * A plain URL fetch of the upload address. The assertions compare its bytes with the local
     * file, which proves the server stores what was sent.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Samples go in the app's cache directory, and an existing file of the same name is
     * overwritten.
     */
    private File sample(String name, byte[] content) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * A real JPEG encoded from a 64 by 48 single-colour bitmap, so the image paths and
     * thumbnailing get decodable data instead of arbitrary bytes.
     */
    private static byte[] jpeg() {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void anImagePickedFromTheGalleryIsSentWithItsCaptionThroughPreview() throws Exception {
        ChatUI chat = openChat();
        attach(chat, R.id.gallery);
        pick(chat, sample("holiday.jpg", jpeg()));
        // After the pick, the chat starts Preview for a result. The test builds that activity
        // itself from the same intent.
        ShadowActivity.IntentForResult toPreview = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Preview.class.getName(), toPreview.intent.getComponent().getClassName());
        Preview preview = Robolectric.buildActivity(Preview.class, toPreview.intent).setup().get();
        ((EditText) preview.findViewById(R.id.edittext_chatbox)).setText("at the beach");
        preview.findViewById(R.id.send).performClick();
        // Send finishes the preview, and the test hands its result code and intent back to the
        // chat by hand. Only then does the chat upload and send.
        assertTrue(preview.isFinishing());
        Shadows.shadowOf(chat).receiveResult(toPreview.intent, Shadows.shadowOf(preview).getResultCode(),
                Shadows.shadowOf(preview).getResultIntent());

        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives the image message", got);
        MessageWrapper body = new MessageWrapper(got.getBody());
        assertEquals(MessageWrapper.ContentType.MEDIA, body.getContentType());
        assertEquals("at the beach", body.getMediaDescription());
        // The body carries the uploaded address, not a local path, and the caption travels in its
        // own field.
        assertTrue(body.getMessage(), body.getMessage().startsWith("https://localhost:"));
        assertTrue("a thumbnail travels with it", body.getThumbNail() != null && !body.getThumbNail().isEmpty());
        ChatClass row = new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId());
        assertEquals(ChatClass.UploadDownloadStatus.UPLOAD_SUCCESS.toString(), row.getFileuploadStatusString());
        assertTrue(row.getMessageType(), row.getMessageType().startsWith("IMAGE_SENT"));
        // The fetched bytes are compared with the attachment the store points at, not with the
        // sample, so the check holds whatever copy the app keeps.
        assertArrayEquals("the uploaded bytes are the stored attachment's",
                Files.readAllBytes(new File(row.getAttachmentPath()).toPath()), fetch(body.getMessage()));
    }

    @Test
    public void imagesPickedTogetherGoThroughPreviewImageListTheFirstWithTheCaption() throws Exception {
        ChatUI chat = openChat();
        attach(chat, R.id.gallery);
        // Two files in one pick make the chat choose PreviewImageList, while a single image goes
        // to Preview.
        pick(chat, sample("one.jpg", jpeg()), sample("two.png", jpeg()));
        ShadowActivity.IntentForResult toPreview = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PreviewImageList.class.getName(), toPreview.intent.getComponent().getClassName());
        PreviewImageList preview = Robolectric.buildActivity(PreviewImageList.class, toPreview.intent).setup().get();
        ((EditText) preview.findViewById(R.id.edittext_chatbox)).setText("both of them");
        preview.findViewById(R.id.send).performClick();

        // Unlike the single image, this preview sends both itself, so no result is handed back to
        // the chat. Each peerGets waits for one bodied message in turn.
        Message first = peerGets(m -> m.getBody() != null);
        Message second = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives both images", second);
        // Arrival order is not fixed, so the captions are compared as a set. One message must
        // carry the caption and the other an empty one.
        java.util.Set<String> captions = new java.util.HashSet<>(java.util.Arrays.asList(
                new MessageWrapper(first.getBody()).getMediaDescription(), new MessageWrapper(second.getBody()).getMediaDescription()));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("both of them", "")), captions);
        for (Message m : new Message[] {first, second}) {
            ChatClass row = new MessageStore2(ctx).findMessageByStanzaId(m.getStanzaId());
            assertArrayEquals(Files.readAllBytes(new File(row.getAttachmentPath()).toPath()), fetch(new MessageWrapper(m.getBody()).getMessage()));
        }
        assertTrue("the screen closes once both are sent", preview.isFinishing());
    }

    @Test
    public void documentsPickedTogetherGoThroughPreviewFilesTheFirstWithTheCaption() throws Exception {
        ChatUI chat = openChat();
        attach(chat, R.id.file);
        byte[] pdf = "%PDF-1.4 minutes of the meeting".getBytes();
        pick(chat, sample("minutes.pdf", pdf), sample("budget.xlsx", "PK budget sheet".getBytes()));
        ShadowActivity.IntentForResult toPreview = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PreviewFiles.class.getName(), toPreview.intent.getComponent().getClassName());
        PreviewFiles preview = Robolectric.buildActivity(PreviewFiles.class, toPreview.intent).setup().get();
        ((EditText) preview.findViewById(R.id.edittext_chatbox)).setText("for friday");
        preview.findViewById(R.id.send).performClick();

        Message first = peerGets(m -> m.getBody() != null);
        Message second = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives both files", second);
        MessageWrapper a = new MessageWrapper(first.getBody());
        MessageWrapper b = new MessageWrapper(second.getBody());
        // The two uploads are told apart by the ending of their address, so the checks do not
        // depend on which arrives first.
        MessageWrapper pdfBody = a.getMessage().endsWith(".pdf") ? a : b;
        assertEquals("for friday", pdfBody.getMediaDescription());
        assertEquals("", (pdfBody == a ? b : a).getMediaDescription());
        assertArrayEquals(pdf, fetch(pdfBody.getMessage()));
        assertTrue("the screen closes once both are sent", preview.isFinishing());
        ChatClass row = new MessageStore2(ctx).findMessageByStanzaId((pdfBody == a ? first : second).getStanzaId());
        assertEquals(ChatClass.UploadDownloadStatus.UPLOAD_SUCCESS.toString(), row.getFileuploadStatusString());
    }

    @Test
    public void withoutNetworkDocumentsPickedTogetherAreStoredFailedAndThePreviewCloses() throws Exception {
        ChatUI chat = openChat();
        attach(chat, R.id.file);
        pick(chat, sample("minutes.pdf", "%PDF-1.4 minutes".getBytes()), sample("budget.xlsx", "PK budget sheet".getBytes()));
        ShadowActivity.IntentForResult toPreview = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        PreviewFiles preview = Robolectric.buildActivity(PreviewFiles.class, toPreview.intent).setup().get();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed after the preview is built and before send. The send path then
        // finds no active network, while picking and staging already worked.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        preview.findViewById(R.id.send).performClick();
        idle();

        // Even though nothing can be uploaded, the progress dialog must be dismissed and the
        // screen finished. Both picked files must still be stored as rows marked upload failed.
        assertTrue("the sending dialog closes", !preview.progressDialog.isShowing());
        assertTrue("the screen closes", preview.isFinishing());
        List<ChatClass> rows = new MessageStore2(ctx).loadMessages(bob + "@localhost", 50, 0, -1);
        assertEquals(2, rows.size());
        for (ChatClass row : rows) {
            assertEquals(ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString(), row.getFileuploadStatusString());
        }
    }

    @Test
    public void aSingleDocumentIsStagedInTheChatAndSentWithTheTypedCaption() throws Exception {
        ChatUI chat = openChat();
        attach(chat, R.id.file);
        byte[] pdf = "%PDF-1.4 the circular".getBytes();
        pick(chat, sample("circular.pdf", pdf));
        // A single document is not sent through a preview. It is staged in an overlay on the chat,
        // and the staging label begins with the file name.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.overlay).getVisibility());
        assertTrue(((android.widget.TextView) chat.findViewById(R.id.txt_staging_name)).getText().toString().startsWith("circular.pdf"));
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("please read");
        // The caption is whatever the chat box holds when send is pressed.
        chat.findViewById(R.id.button_chatbox_send).performClick();

        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives the document", got);
        MessageWrapper body = new MessageWrapper(got.getBody());
        assertEquals("please read", body.getMediaDescription());
        assertArrayEquals(pdf, fetch(body.getMessage()));
        ChatClass row = new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId());
        assertTrue(row.getMessageType(), row.getMessageType().startsWith("PDF_SENT"));
        assertEquals(ChatClass.UploadDownloadStatus.UPLOAD_SUCCESS.toString(), row.getFileuploadStatusString());
    }

    @Test
    public void aRecordedVoiceNoteIsSentFromTheChat() throws Exception {
        ChatUI chat = openChat();
        attach(chat, R.id.record_audio);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.view_audio_controls).getVisibility());
        // Starting the recording sets up the activity's recorder. The shadow exposes the output
        // file it was given, which the test fills with content.
        chat.findViewById(R.id.imageViewRecord).performClick();
        // The platform's part: the recorder writes the encoded sound to the file it was given.
        String output = Shadows.shadowOf(chat.mediaRecorder).getOutputPath();
        byte[] sound = new byte[2048];
        // A fixed seed makes the 2048 bytes the same on every run, and the upload is checked byte
        // for byte against them.
        new java.util.Random(7).nextBytes(sound);
        Files.write(new File(output).toPath(), sound);
        chat.findViewById(R.id.imageViewStop).performClick();
        chat.findViewById(R.id.button_chatbox_send).performClick();

        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives the voice note", got);
        MessageWrapper body = new MessageWrapper(got.getBody());
        assertTrue(body.getMessage(), body.getMessage().startsWith("https://") && body.getMessage().endsWith(".aac"));
        assertArrayEquals(sound, fetch(body.getMessage()));
        ChatClass row = new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId());
        assertTrue(row.getMessageType(), row.getMessageType().startsWith("AUDIO"));
        // The stored attachment is the recorder's own output file, not a copy.
        assertEquals(output, row.getAttachmentPath());
        assertTrue(await(() -> ChatUI.getChatAdapter(chat).getMessageCount() == 1));
        View shown = row(chat, 0);
        // Widths exist only after layout() measures the list. The voice-note row must give its
        // seek bar at least 150 pixels and the bubble must be wider than the bar.
        int seek = shown.findViewById(R.id.sbProgress).getWidth(), bubble = shown.findViewById(R.id.view).getWidth();
        assertTrue(seek + " in " + bubble, seek >= 150 && bubble > seek);
    }

    /** The peer uploads a file itself and sends it in the form UploadTask sends it; returns the stanza id. */
    private String peerSendsFile(String name, byte[] image, String caption) throws Exception {
        // Smack's upload manager must find the server's upload service before uploadFile works, so
        // the assertion stops the test early if the server offers none.
        HttpFileUploadManager uploads = HttpFileUploadManager.getInstanceFor(peer);
        assertTrue(uploads.discoverUploadService());
        URL url = uploads.uploadFile(sample(name, image));
        MessageWrapper w = new MessageWrapper();
        w.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
        w.setContentType(MessageWrapper.ContentType.MEDIA);
        // The empty local file and the 32 by 32 blank-bitmap thumbnail stand in for what a sending
        // device fills in. The receiving app gets only the address, caption and thumbnail.
        w.setLocalFile("");
        w.setMediaDescription(caption);
        w.setThumbNail(ThumbnailEncoder.encodeThumbnail(android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888)));
        w.setMessage(url.toString());
        // The stanza id is chosen here and returned, so tests can find the app's stored row by it.
        // The receipt request makes the message look like one the app sends.
        Message m = StanzaBuilder.buildMessage("P" + UUID.randomUUID()).to(JidCreate.from(alice + "@localhost"))
                .ofType(Message.Type.chat).setBody(w.getWrappedMessageToSend()).build();
        DeliveryReceiptRequest.addTo(m);
        peer.sendStanza(m);
        return m.getStanzaId();
    }

    /**
     * Polls through await until the row exists and its download status reads success, so false
     * means the download did not finish within roughly twelve seconds.
     */
    private boolean downloaded(String stanzaId) throws InterruptedException {
        return await(() -> {
            ChatClass r = new MessageStore2(ctx).findMessageByStanzaId(stanzaId);
            return r != null && ChatClass.UploadDownloadStatus.DOWNLOAD_SUCCESS.toString().equals(r.getFiledownloadStatus());
        });
    }

    /**
     * layout runs first so the adapter binds position 0. Without a layout pass no view holder
     * would exist and the cast would see null.
     */
    private static ChatViewHolder shownRow(ChatUI chat) {
        return (ChatViewHolder) layout(chat).findViewHolderForAdapterPosition(0);
    }

    @Test
    public void anImageFromTheOtherAccountIsDownloadedIntoTheStoreAndTheOpenChat() throws Exception {
        ChatUI chat = openChat();
        byte[] image = jpeg();
        String id = peerSendsFile("from-bob.jpg", image, "look");
        assertTrue("the image is downloaded", downloaded(id));
        ChatClass row = new MessageStore2(ctx).findMessageByStanzaId(id);
        assertTrue(row.getMessageType(), row.getMessageType().startsWith("IMAGE_RECEIVED"));
        assertEquals("look", new MessageWrapper(row.getMessage()).getMediaDescription());
        // The saved file keeps the name the peer uploaded under, and its bytes match the original
        // exactly.
        assertEquals("from-bob.jpg", new File(row.getAttachmentPath()).getName());
        assertArrayEquals(image, Files.readAllBytes(new File(row.getAttachmentPath()).toPath()));
        // The open chat's adapter must hold the same attachment path as the store, which shows the
        // row was refreshed after the download, not only inserted.
        assertTrue("the open chat shows it downloaded", await(() -> ChatUI.getChatAdapter(chat).getMessageCount() == 1
                && row.getAttachmentPath().equals(ChatUI.getChatAdapter(chat).getMessage(0).getAttachmentPath())));
        assertEquals("no download button left", View.GONE, shownRow(chat).getFileControls().getVisibility());
    }

    @Test
    public void withoutAContentDispositionAReceivedFileIsNamedAfterItsAddress() {
        // A file server that sends no Content-Disposition leaves the download only its address.
        for (String url : new String[] {"https://localhost:5281/file_share/a1/from-bob.jpg",
                "https://localhost:5281/file_share/a1/from-bob.jpg?v=2"}) {
            // Only the name and path logic is exercised. createFileInfo is called directly with an
            // empty disposition, and nothing is downloaded.
            FileInfo info = new DownloadTask(ctx, null).createFileInfo(url, "", false);
            assertEquals(url, "from-bob.jpg", info.getName());
            assertNotNull("a place to save it: " + url, info.getPath());
            assertEquals(url, "from-bob.jpg", new File(info.getPath()).getName());
        }
    }

    @Test
    public void withAutoDownloadOffAReceivedImageDownloadsWhenTapped() throws Exception {
        // Set before the chat opens, so the incoming file is stored but left for the user to
        // fetch.
        PreferenceStore2.putBoolean("ATTACHMENTS_AUTO_DOWNLOAD", false, ctx);
        ChatUI chat = openChat();
        byte[] image = jpeg();
        String id = peerSendsFile("later.jpg", image, "");
        assertTrue(await(() -> ChatUI.getChatAdapter(chat).getMessageCount() == 1));
        ChatViewHolder row = shownRow(chat);
        // The retry view doubles as the manual download control, and tapping it starts the same
        // download that auto-download would.
        assertEquals("it waits for the user", View.VISIBLE, row.getRetryView().getVisibility());
        row.getRetryView().performClick();
        assertTrue("the tap downloads it", downloaded(id));
        assertArrayEquals(image, Files.readAllBytes(new File(new MessageStore2(ctx).findMessageByStanzaId(id).getAttachmentPath()).toPath()));
    }

    @Test
    public void aVoiceNoteOverTheServersSizeLimitIsMarkedFailedAndNotSent() throws Exception {
        ChatUI chat = openChat();
        attach(chat, R.id.record_audio);
        chat.findViewById(R.id.imageViewRecord).performClick();
        // setLength makes a 51 MiB file without writing its content, which is enough to trip the
        // server's limit.
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(Shadows.shadowOf(chat.mediaRecorder).getOutputPath(), "rw")) {
            out.setLength(51L * 1024 * 1024); // prosody's http_file_share_size_limit is 50 MiB
        }
        chat.findViewById(R.id.imageViewStop).performClick();
        chat.findViewById(R.id.button_chatbox_send).performClick();

        MessageStore2 store = new MessageStore2(ctx);
        assertTrue("the row is marked failed", await(() -> {
            java.util.List<ChatClass> rows = store.loadMessages(bob + "@localhost", 50, 0, -1);
            return rows.size() == 1 && ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString().equals(rows.get(0).getFileuploadStatusString());
        }));
        // The toast text is matched exactly, including its trailing space.
        assertEquals("Upload failed. ", ShadowToast.getTextOfLatestToast());
        // A three-second wait is enough to show that no bodied message is sent after the failure.
        assertNull("nothing reaches the other account", peerGets(m -> m.getBody() != null, 3000));
    }

    /** A sent file row as the chat stores one, with the given message type and upload status. */
    private ChatClass storedSent(File file, String type, String uploadStatus) {
        MessageWrapper w = new MessageWrapper();
        w.setContentType(MessageWrapper.ContentType.MEDIA);
        w.setMessage(file.getPath());
        ChatClass row = new ChatClass();
        row.setStanzaId("P" + UUID.randomUUID());
        row.setChatWithUserName(bob + "@localhost");
        row.setAuthorUserName(alice + "@localhost");
        row.setMessage(w.getWrappedMessageToSend());
        row.setMessageType(type);
        row.setSend(true);
        row.setMedia(true);
        row.setAttachmentPath(file.getPath());
        row.setFileuploadStatus(uploadStatus);
        row.setInsert_time(System.currentTimeMillis());
        new MessageStore2(ctx).insertChat(row);
        return row;
    }

    /**
     * An exact 720 by 1480 measure and layout gives rows real sizes. Without it, view holders and
     * widths are unavailable to the checks.
     */
    private static RecyclerView layout(ChatUI chat) {
        RecyclerView list = chat.findViewById(R.id.reyclerview_message_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1480);
        return list;
    }

    private static View row(ChatUI chat, int position) {
        return layout(chat).findViewHolderForAdapterPosition(position).itemView;
    }

    /** A control that a user can see and tap: shown, with a word on it. */
    private static boolean showsAWord(View control) {
        // A view counts only when it is shown, has laid-out width and has text. The cast fails if
        // the control is not a TextView.
        return control.isShown() && control.getWidth() > 0 && ((android.widget.TextView) control).getText().length() > 0;
    }

    /** The file the platform's viewer is asked to open next, or null when none is. */
    private static String openedFile() {
        // Reading the next started activity consumes it, so each tap's intent is read only once.
        // Anything started must be a VIEW intent whose data path is the file.
        Intent view = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(view == null || Intent.ACTION_VIEW.equals(view.getAction()));
        return view == null ? null : view.getData().getPath();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void withAutoDownloadOffAReceivedPdfShowsDownloadAndOpensOnceDownloaded() throws Exception {
        PreferenceStore2.putBoolean("ATTACHMENTS_AUTO_DOWNLOAD", false, ctx);
        ChatUI chat = openChat();
        byte[] pdf = "%PDF-1.4 the circular".getBytes();
        String id = peerSendsFile("circular.pdf", pdf, "");
        assertTrue(await(() -> ChatUI.getChatAdapter(chat).getMessageCount() == 1));
        View download = row(chat, 0).findViewById(R.id.download_button);
        assertTrue("it waits for the user", showsAWord(download));
        assertTrue("no player band in a document's row", !row(chat, 0).findViewById(R.id.audio_view).isShown());
        // The name field must not show the single letter "N" before the download.
        assertTrue("no N for a name", !"N".equals(((android.widget.TextView) row(chat, 0).findViewById(R.id.txt_file_name)).getText().toString()));
        download.performClick();
        assertTrue("the tap downloads it", downloaded(id));
        String path = new MessageStore2(ctx).findMessageByStanzaId(id).getAttachmentPath();
        assertArrayEquals(pdf, Files.readAllBytes(new File(path).toPath()));
        assertTrue(await(() -> path.equals(ChatUI.getChatAdapter(chat).getMessage(0).getAttachmentPath())));
        idle();
        // After the download, and after the adapter refresh is applied by idling, the row shows
        // the real file name.
        assertEquals("circular.pdf", ((android.widget.TextView) row(chat, 0).findViewById(R.id.txt_file_name)).getText().toString());
        row(chat, 0).performClick();
        assertEquals("a tap opens it", path, openedFile());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void aFailedUploadOffersRetryAndTheTapSendsTheFile() throws Exception {
        // Two failed rows, an image and a PDF, check that both kinds of row show a retry control.
        storedSent(sample("photo.jpg", jpeg()), "IMAGE_SENT", ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString());
        byte[] pdf = "%PDF-1.4 the report".getBytes();
        ChatClass report = storedSent(sample("report.pdf", pdf), "PDF_SENT", ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString());
        ChatUI chat = openChat();
        for (int position = 0; position < 2; position++) {
            View retry = row(chat, position).findViewById(R.id.txt_retry);
            assertTrue("retry can be tapped in row " + position, showsAWord(retry));
        }
        // Adapter order is not assumed. The PDF's position is found by comparing stanza ids.
        int pdfRow = report.getStanzaId().equals(ChatUI.getChatAdapter(chat).getMessage(0).getStanzaId()) ? 0 : 1;
        assertEquals("report.pdf", ((android.widget.TextView) row(chat, pdfRow).findViewById(R.id.txt_file_name)).getText().toString());
        assertTrue(row(chat, pdfRow).findViewById(R.id.file_icon).isShown());
        // Tapping retry re-uploads the stored file and sends it, turning the row's status to
        // success.
        row(chat, pdfRow).findViewById(R.id.txt_retry).performClick();
        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives the document", got);
        assertArrayEquals(pdf, fetch(new MessageWrapper(got.getBody()).getMessage()));
        assertEquals(ChatClass.UploadDownloadStatus.UPLOAD_SUCCESS.toString(),
                new MessageStore2(ctx).findMessageByStanzaId(report.getStanzaId()).getFileuploadStatusString());
    }

    @Test
    public void aTapOpensASentPdfAlsoAfterTheSelectionBarsReply() throws Exception {
        File pdf = sample("minutes.pdf", "%PDF-1.4 minutes".getBytes());
        storedSent(pdf, "PDF_SENT", ChatClass.UploadDownloadStatus.UPLOAD_SUCCESS.toString());
        ChatUI chat = openChat();
        row(chat, 0).performClick();
        assertEquals(pdf.getPath(), openedFile());
        // A long press enters the selection bar and reply quotes the PDF. The final tap checks
        // that row 0, still the PDF, opens the file after the selection has ended.
        longPress(layout(chat), 0);
        chat.findViewById(R.id.reply).performClick();
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("see page 2");
        chat.findViewById(R.id.button_chatbox_send).performClick();
        assertTrue(await(() -> ChatUI.getChatAdapter(chat).getMessageCount() == 2));
        row(chat, 0).performClick();
        assertEquals("the tap still opens the file", pdf.getPath(), openedFile());
    }

    /**
     * The press lands at the row's centre. The looper is advanced past the long-press timeout plus
     * 100 ms between down and up, so the long-press callback fires before the finger lifts.
     */
    private static void longPress(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void anUploadUrlThatIsNotHttpsIsRefused() throws Exception {
        File file = sample("plain.pdf", "%PDF-1.4 plain".getBytes());
        // The upload status "N" is passed as it stands. The task reads the row only by its stanza
        // id.
        ChatClass row = storedSent(file, "PDF_SENT", "N");
        GIMXMPPFileTransferObject transfer = new GIMXMPPFileTransferObject();
        transfer.setStanzaId(row.getStanzaId());
        transfer.setRootPath(file.getPath());
        transfer.setJid(bob + "@localhost");
        transfer.setRemarks("");
        transfer.setMessageWrapper(row.getMessage());
        // The task is run by hand on the test thread. doInBackground performs a real upload and
        // returns the address, and onPostExecute is then fed an edited result.
        UploadTask task = new UploadTask(GIMXMPPConnection.getInstance(ctx).getXmppConnection(), ctx, null, null, null);
        String uploaded = task.doInBackground(new Gson().toJson(transfer));
        assertTrue(uploaded, uploaded.startsWith("https://localhost:"));
        // The same address over plain http, as the uploader would return it from an http upload service.
        task.onPostExecute("http://" + uploaded.substring("https://".length()));
        idle();
        assertEquals(ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString(),
                new MessageStore2(ctx).findMessageByStanzaId(row.getStanzaId()).getFileuploadStatusString());
        assertEquals("Upload failed. ", ShadowToast.getTextOfLatestToast());
        assertNull("nothing reaches the other account", peerGets(m -> m.getBody() != null, 3000));
    }

    /**
     * Checks up to 60 times, each round advancing the looper 300 ms and sleeping 200 ms of real
     * time for the network threads, about twelve seconds in all. The last check's result is
     * returned, so a condition that becomes true in the final round still passes.
     */
    private static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(200);
        }
        return done.getAsBoolean();
    }
}
