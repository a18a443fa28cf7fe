package in.nic.gimkerala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import app.core.AppInfo;
import app.core.MessageStore2;
import app.core.PreferenceStore;
import app.core.PreferenceStore2;
import in.nic.gimkerala.Activities.Preview;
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

    private final String alice = "alice" + UUID.randomUUID().toString().substring(0, 8);
    private final String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
    private Context ctx;
    private XMPPTCPConnection peer;
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<>();
    private ActivityController<ChatUI> screen;

    @Before
    public void signIn() throws Exception {
        XmppRegistrar registrar = XmppRegistrar.fromSettings();
        registrar.ensureAccount(alice, "pw-a");
        registrar.ensureAccount(bob, "pw-b");
        int port = BackendSettings.getInt("xmpp.port", 5222);
        ctx = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        PreferenceStore.putString(ctx, "XMPP_PORT", String.valueOf(port));
        PreferenceStore.putString(ctx, "xmpp_jid", alice + "@localhost");
        PreferenceStore.putString(ctx, "xmpp_password", "pw-a");
        PreferenceStore.putString(ctx, "BACKUP_KEY", "0123456789abcdef0123456789abcdef");
        PreferenceStore2.putBoolean("LOGGED_IN", true, ctx);
        PreferenceStore2.putBoolean("DEVICE_INITIALIZED", true, ctx);
        PreferenceStore2.putString("GIM_MUST_LOGGOUT_FLAG_INIT", ctx.getString(R.string.MUST_LOGOUT_FLAG), ctx);
        PreferenceStore2.putString("LAST_APK_VERSION", AppInfo.getApkVersion(ctx), ctx);
        GIMXMPPConnection.getInstance(ctx).connect();
        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("localhost")
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(port)
                .setUsernameAndPassword(bob, "pw-b").setResource("test")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        peer.connect().login();
        peer.addAsyncStanzaListener(s -> peerInbox.add((Message) s), StanzaTypeFilter.MESSAGE);
    }

    @After
    public void signOut() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        peer.disconnect();
        GIMXMPPConnection.disconnectManually();
        PreferenceStore2.clear();
    }

    private ChatUI openChat() {
        screen = Robolectric.buildActivity(ChatUI.class,
                new Intent(ctx, ChatUI.class).putExtra("EXTRA_CONTACT_JID", bob + "@localhost")).setup();
        idle();
        return screen.get();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the attach menu and taps one of its entries. */
    private static void attach(ChatUI chat, int entry) {
        chat.findViewById(R.id.sendAttachment).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(entry).performClick();
        idle();
    }

    /** The system picker's part: answers the app's pick request with the given files. */
    private static void pick(ChatUI chat, File... files) {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(123, request.requestCode);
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
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Message m = peerInbox.poll(200, TimeUnit.MILLISECONDS);
            if (m != null && wanted.test(m)) {
                return m;
            }
        }
        return null;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private File sample(String name, byte[] content) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        Files.write(f.toPath(), content);
        return f;
    }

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
        ShadowActivity.IntentForResult toPreview = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Preview.class.getName(), toPreview.intent.getComponent().getClassName());
        Preview preview = Robolectric.buildActivity(Preview.class, toPreview.intent).setup().get();
        ((EditText) preview.findViewById(R.id.edittext_chatbox)).setText("at the beach");
        preview.findViewById(R.id.send).performClick();
        assertTrue(preview.isFinishing());
        Shadows.shadowOf(chat).receiveResult(toPreview.intent, Shadows.shadowOf(preview).getResultCode(),
                Shadows.shadowOf(preview).getResultIntent());

        Message got = peerGets(m -> m.getBody() != null);
        assertNotNull("the other account receives the image message", got);
        MessageWrapper body = new MessageWrapper(got.getBody());
        assertEquals(MessageWrapper.ContentType.MEDIA, body.getContentType());
        assertEquals("at the beach", body.getMediaDescription());
        assertTrue(body.getMessage(), body.getMessage().startsWith("https://localhost:"));
        assertTrue("a thumbnail travels with it", body.getThumbNail() != null && !body.getThumbNail().isEmpty());
        ChatClass row = new MessageStore2(ctx).findMessageByStanzaId(got.getStanzaId());
        assertEquals(ChatClass.UploadDownloadStatus.UPLOAD_SUCCESS.toString(), row.getFileuploadStatusString());
        assertTrue(row.getMessageType(), row.getMessageType().startsWith("IMAGE_SENT"));
        assertArrayEquals("the uploaded bytes are the picked image's",
                Files.readAllBytes(new File(row.getAttachmentPath()).toPath()), fetch(body.getMessage()));
    }
}
