/*
 * Lets the user review a list of local files, add more through the system document picker, and
 * send each one as a chat message with an optional caption. The paths arrive in the launching
 * intent and are kept in uriList, which a PreviewAdapter displays. Picker results are
 * size-checked, copied to local files and appended, and then the adapter is rebuilt. The send
 * button loops over files and recipients and calls buildAndSendMessage for each pair; that method
 * stores a ChatClass row through MessageStore2 and then either posts an UploadTask for media or
 * sends the XMPP message directly. sentCount and the progress dialog track finished items, and
 * updateSendProgress closes the screen once the count equals the list size.
 */
package in.nic.gimkerala.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Crypto.natives.link;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.Constants.Define;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;
import in.nic.gimkerala.R;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import app.core.BaseActivity;
import org.jxmpp.stringprep.XmppStringprepException;
import app.core.MessageTypeHelper;
import app.core.CryptoUtils;
import app.core.PermissionHelper;
import androidx.core.app.ActivityCompat;
import com.google.gson.Gson;
import app.core.MediaFileUtils;
import app.core.FileInfoBuilder;
import app.core.PreviewAdapter;
import app.core.PreferenceStore;
import app.core.UserSession;
import app.core.FmtKeyManager;
import app.core.AppLogger;
import app.core.ThumbnailEncoder;
import app.core.FmtTwoExtension;
import app.core.PreferenceStore2;
import app.core.MessageStore2;
import app.core.UploadTask;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class PreviewFiles extends BaseActivity {
    /**
     * Upload ceiling in bytes, read from preferences once when the class loads, with a default of
     * 500 * 1024 * 1024 = 524,288,000 bytes. Because the field is static, a stored value that
     * changes later is not seen until the process restarts.
     */
    public static int maxUploadSize = PreferenceStore2.getInt("USER_UPLOAD_LIMIT", 500 * 1024 * 1024, GIMApplication.getAppContext());
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public PreviewAdapter adapter;
    public LinearLayout sendAttachmentButton;
    public EditText chatBox;
    public String currentFilePath = null;
    public LinearLayout sendButton;
    /**
     * Number of items finished so far, compared against uriList.size() in updateSendProgress.
     */
    public int sentCount = 0;
    public ProgressDialog progressDialog;
    /**
     * Local file paths to send. The list is shared with the adapter and is replaced by
     * adapter.files when sending starts.
     */
    public ArrayList<String> uriList;
    public Handler handler;
    public ProgressBar progressBar;
    public String caption = "";
    public String toJid;
    public Boolean isGroupMessage;
    public Boolean isListMessage;
    /**
     * When true, every item is sent as a media message with its file attached. When false, only
     * the caption text is sent and the file path is not used as content.
     */
    public Boolean hasStagedMedia;
    public Toolbar toolbar;

    /**
     * Static forwarders that let the anonymous click listener reach the instance methods.
     */
    public static void showSendingDialog(PreviewFiles previewFiles) {
        previewFiles.displaySendingDialog();
    }

    public static void sendFileMessage(PreviewFiles previewFiles, String str, String str2, String str3) {
        previewFiles.buildAndSendMessage(str, str2, str3);
    }

    /**
     * On Lollipop and newer, lets the window draw behind the system bars, makes the status bar
     * transparent so the gradient window background shows through, and tints the navigation bar.
     * Older versions keep their default look.
     */
    public static void applyTransparentStatusBar(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = activity.getWindow();
            Drawable background = activity.getResources().getDrawable(R.drawable.gradient_blue_appbar);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
            w.setNavigationBarColor(activity.getResources().getColor(R.color.light_gray3));
            w.setBackgroundDrawable(background);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_files);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_blue_appbar));

        applyTransparentStatusBar(PreviewFiles.this);

        progressDialog = new ProgressDialog(this);

        recyclerView = (RecyclerView) findViewById(R.id.preview_recyclerview);
        sendAttachmentButton = (LinearLayout) findViewById(R.id.sendAttachment);
        chatBox = (EditText) findViewById(R.id.edittext_chatbox);

        // The launching screen must supply this serializable list, because the adapter, the send
        // loop and the 10-file cap all read it.
        uriList = (ArrayList<String>) getIntent().getSerializableExtra("uriList");
        toJid = getIntent().getStringExtra("tojid");
        String chatWithJid = getIntent().getStringExtra("chatWithJid");
        // When non-blank, broadcastJids is a comma-separated recipient list that replaces toJid in
        // the send loop.
        String broadcastJids = getIntent().getStringExtra("broadcastJids");
        // Boolean extras default to false when absent, so a plain one-to-one text send is assumed.
        hasStagedMedia = getIntent().getBooleanExtra("hasStagedMedia", false);
        isListMessage = getIntent().getBooleanExtra("isListMessage", false);
        isGroupMessage = getIntent().getBooleanExtra("isGroupMessage", false);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PreviewAdapter(uriList);
        recyclerView.setAdapter(adapter);

        sendButton = (LinearLayout) findViewById(R.id.send);

        handler = new Handler();

        final MessageWrapper messageWrapper = new MessageWrapper();
        messageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blocks the screen with a non-cancelable spinner before any item is sent.
                showSendingDialog(PreviewFiles.this);

                // Takes the adapter's current list, so whatever the preview holds at this moment
                // is what gets sent.
                uriList=adapter.files;
                for(int i=0;i<uriList.size();i++) {
                    // Only the first file carries the caption. With three files and the caption
                    // "hi", file 0 gets "hi" and files 1 and 2 get "".
                    caption=(i==0)?chatBox.getText().toString():"";
                    currentFilePath = uriList.get(i);
                    // Each file goes to every non-blank, trimmed entry of broadcastJids. For
                    // example, "a@x, ,b@x" sends to a@x and b@x. With no broadcast list, the file
                    // goes to toJid alone.
                    for (String to : (broadcastJids != null && !broadcastJids.trim().isEmpty()) ? broadcastJids.split(",") : new String[]{toJid})
                        if (!to.trim().isEmpty()) sendFileMessage(PreviewFiles.this, caption, to.trim(), currentFilePath);

                }

            }
        });

        sendAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without read permission, the code asks for it with request code 100 and does not
                // open the picker, so the user must tap again after granting it.
                if (PermissionHelper.checkSelfPermission(PreviewFiles.this, "android.permission.READ_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PreviewFiles.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 100);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // On Oreo and newer, adds the read-grant flag. setFlags replaces any flags
                    // already on the intent.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String[] mimetypes = Define.MIME_TYPES;
                        // A single MIME type is used directly. Otherwise the type is the wildcard
                        // and the allowed types travel in EXTRA_MIME_TYPES.
                        intent.setType(mimetypes.length == 1 ? mimetypes[0] : "*/*");
                        if (mimetypes.length > 0) {
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            // Switches to ACTION_OPEN_DOCUMENT so the document picker applies
                            // multiple selection and the MIME filter. An empty MIME list returns
                            // without launching anything.
                            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                        } else {
                            return;
                        }
                    } else {
                        String _mimeTypes = "";
                        for (String s : Define.MIME_TYPES) {
                            _mimeTypes += s + "|";
                        }
                        intent.setType(_mimeTypes.substring(0, _mimeTypes.length() - 1));
                    }
                    // Request code 123 is matched in onActivityResult.
                    startActivityForResult(intent, 123);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results with RESULT_OK are handled, so a cancel leaves the list unchanged.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            try {

                // ClipData is present when the picker returned several items. Otherwise the single
                // URI is in getData().
                if (data.getClipData() != null) { //multiple picking

                    if (data.getClipData().getItemCount() > 0) {

                        int k = data.getClipData().getItemCount();
                        // Caps the total at 10. With 7 files already listed and 5 picked, 5 + 7 =
                        // 12 is at least 10, so a toast shows and only k = 10 - 7 = 3 of the
                        // picked files are processed.
                        if (data.getClipData().getItemCount() + uriList.size() >= 10) {
                            SKToast.show(this, "Maximum " + 10 + " files can send at a time", SKToast.POSITION.TOP);
                            k = 10 - uriList.size();
                        } else {
                            k = data.getClipData().getItemCount();
                        }

                        for (int i = 0; i < k; i++) {
                            Uri uri = data.getClipData().getItemAt(i).getUri();

                            try {
                                long fileSize = FileInfoBuilder.getFileSize(uri, getApplicationContext());
                                // A file is accepted only if its reported size is non-zero and at
                                // most maxUploadSize. Any other file gets a toast with its name
                                // and the allowed range in MB, for example "1 KB - 500 MB." with
                                // the default limit.
                                if (fileSize != 0 && fileSize <= maxUploadSize) {
                                    // The content URI is copied to a local file and the resulting
                                    // path is stored, because later steps read the file by path. A
                                    // null result is skipped.
                                    currentFilePath = MediaFileUtils.copyUriToFile(PreviewFiles.this, uri);
                                    if (currentFilePath != null)
                                        uriList.add(currentFilePath);
                                } else {
                                    SKToast.show(getApplicationContext(),
                                            getFileName(uri) + " - " + getString(R.string.file_size_limit_one) + "1 KB - " + maxUploadSize / 1024 / 1024 + " MB.", SKToast.POSITION.BOTTOM);
                                }
                            } catch (Exception e) {
                            // A failure on one item is logged, and the loop goes on to the next
                            // URI.
                            AppLogger.error(e.getMessage(), e);
                            }
                        }
                    }
                } else {  //single file picking

                    // A single pick is refused outright once 10 files are listed.
                    if (uriList.size() >= 10) {
                        SKToast.show(this, "Maximum " + 10 + " files can send at a time", SKToast.POSITION.TOP);
                    } else {

                        try {
                            Uri uri = data.getData();
                            long fileSize = FileInfoBuilder.getFileSize(uri, getApplicationContext());
                            if (fileSize != 0 && fileSize <= maxUploadSize) {
                                currentFilePath = MediaFileUtils.copyUriToFile(PreviewFiles.this, uri);
                                if (currentFilePath != null)
                                    uriList.add(currentFilePath);
                            } else {

                                SKToast.show(getApplicationContext(),
                                        getFileName(uri) + " - " + getString(R.string.file_size_limit_one) + "1 KB - " + maxUploadSize / 1024 / 1024 + " MB.", SKToast.POSITION.BOTTOM);
                            }
                        } catch (Exception e) {
                            AppLogger.error(e.getMessage(), e);
                        }

                    }
                }
                // A new adapter over the same list is installed, rather than notifying the old
                // one, so the view shows every appended path.
                layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                adapter = new PreviewAdapter(uriList);
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                // Any other failure, such as a null result intent, is logged and reported with a
                // generic toast.
                AppLogger.error(e.getMessage(), e);
                Toast.makeText(getApplicationContext(), "Something went wrong",Toast.LENGTH_SHORT).show();


            }
        }
    }

    /**
     * Reads the display-name column from the first row the content resolver returns for the URI.
     * It is used only for the size-limit toast.
     */
    public final String getFileName(Uri uri) {

        ContentResolver cR = getApplicationContext().getContentResolver();

        Cursor returnCursor = cR.query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();

        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Shows the spinner with "Sending 1 of N", where N is the list size at the time of the call.
     */
    public final void displaySendingDialog() {

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Sending " + (1) + " of " + uriList.size());
        progressDialog.show();
    }

    /**
     * Called once per finished item. With 3 files, the text goes through 1, 2 and 3 of 3, and on
     * the third call the dialog is dismissed and the activity finishes. It closes only when
     * sentCount exactly equals the list size.
     */
    public void updateSendProgress(){

            sentCount++;
        progressDialog.setMessage("Sending " + sentCount + " of " + uriList.size());
        if(sentCount==uriList.size()) {

            progressDialog.dismiss();
            finish();
        }
    }

    /**
     * Builds and dispatches one chat message for one file and one recipient. Nothing happens when
     * the trimmed caption is empty and hasStagedMedia is false.
     */
    public final void buildAndSendMessage(String captionText, final String toJid, final String currentFilePath) {

        captionText = captionText.trim();
        if (!captionText.trim().isEmpty() || hasStagedMedia) {

            final MessageWrapper wrapper = new MessageWrapper();
            wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);

            if (hasStagedMedia) {
                wrapper.setContentType(MessageWrapper.ContentType.MEDIA);
                wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
                wrapper.setLocalFile(currentFilePath);
                wrapper.setMediaDescription(captionText);
                // The media type name derived from the path chooses the thumbnail method below.
                // Other types get neither a thumbnail nor file size info.
                String mediaMessageType = MessageType.typeName(MessageTypeHelper.getMediaType(currentFilePath, true));

                if (mediaMessageType.startsWith("IMAGE_SENT")) {
                    try {
                        Bitmap fullImageBitmap = BitmapFactory.decodeFile(currentFilePath);
                        // Images are reduced to a 32 by 32 thumbnail, videos to 40 by 40 from a
                        // mini frame, and PDFs go through ThumbnailEncoder. A failure is logged
                        // and the message goes out without a thumbnail or file info.
                        Bitmap thumbImage = ThumbnailUtils.extractThumbnail(fullImageBitmap, 32, 32);
                        wrapper.setThumbNail(ThumbnailEncoder.encodeBitmap(thumbImage));
                        wrapper.setFileInfo(FileInfoBuilder.describeSize(new File(currentFilePath).length()));

                    } catch (Exception e) {
                        AppLogger.error(e.getMessage(), e);
                    }
                } else if (mediaMessageType.startsWith("VIDEO_SENT")) {
                    try {
                        Bitmap bmp = ThumbnailUtils.createVideoThumbnail(currentFilePath, MediaStore.Images.Thumbnails.MINI_KIND);
                        Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bmp, 40, 40);
                        wrapper.setThumbNail(ThumbnailEncoder.encodeBitmap(thumbImage));
                        wrapper.setFileInfo(FileInfoBuilder.describeSize(new File(currentFilePath).length()));

                    } catch (Exception e) {
                        AppLogger.error(e.getMessage(), e);
                    }
                } else if (mediaMessageType.startsWith("PDF_SENT")) {

                    try {
                        wrapper.setThumbNail(ThumbnailEncoder.encodePdfThumbnail(new File(currentFilePath)));
                        wrapper.setFileInfo(FileInfoBuilder.describeSize(new File(currentFilePath).length()));
                    }
                    catch (Exception e) {
                        AppLogger.error(e.getMessage(), e);
                    }

                }

                // For media, the message body is the local file path.
                wrapper.setMessage(currentFilePath);

            }

            ChatClass chatwithitem = new ChatClass();

            if (!hasStagedMedia) {

                // Text messages get a key and signature computed over the message plus its
                // description, along with the organization key and its signature from preferences.
                // The resulting hmac becomes the row's tid, which is later attached to the stanza
                // through FmtTwoExtension.
                FmtKeyManager keyHelper = new FmtKeyManager(wrapper.getMessage() + wrapper.getMediaDescription());
                wrapper.setFmt_hmac_key(keyHelper.getKey());
                wrapper.setFmt_tsig(keyHelper.getSignature());
                wrapper.setFmt_org_pub(PreferenceStore.getString(GIMApplication.getAppContext(), "ORG_PUB_KEY"));
                wrapper.setFmt_org_pub_sig(PreferenceStore.getString(GIMApplication.getAppContext(), "ORG_PUB_KEY_SIG"));
                wrapper.setFmt_depth("0");
                chatwithitem.setTid(keyHelper.getHmac());
            }

            // Stanza id prefix: G for group, L for list, P otherwise
            String pre_char = "P";
            String stanzaId;

            if (isListMessage)
                pre_char = "L";

            // Group is checked after list, so if both flags are set the prefix is G. A list
            // message gets an id of "L" followed by a random UUID.
            if (isGroupMessage)
                pre_char = "G";

            stanzaId = pre_char + UUID.randomUUID();

            Message message = null;
            String wrappedMessageToSend = wrapper.getWrappedMessageToSend();

            try {

                // List messages are addressed to a bot JID taken from preferences, with a default
                // supplied through CryptoUtils, and the payload is wrapped together with the real
                // target toJid. All other messages are addressed directly to toJid.
                if (isListMessage) {
                    String bot_jid = PreferenceStore2.getString("GIM_DEFAULT_BOT", CryptoUtils.decodeBase64ToUtf8(String.format(link.linkTo('T'))), getApplicationContext());
                    message = new Message(bot_jid, wrapper.getWrappedListMessageToSend(wrappedMessageToSend, toJid));
                }

                else {
                    message = new Message(toJid, wrappedMessageToSend);
                }
            } catch (XmppStringprepException e) {
                // An invalid JID throws XmppStringprepException, which leaves message null and
                // triggers the early return below.
                AppLogger.error(e.getMessage(), e);
            }

            // When message building fails nothing is stored or sent, and the item is still counted.
            if (message == null) {
                updateSendProgress();
                return;
            }

            chatwithitem.setBroadcastYND("N");
            message.setStanzaId(stanzaId);
            if (!isListMessage) {
                // Non-list messages request a delivery receipt, and its id is kept on the row to
                // match later acknowledgements.
                chatwithitem.setDeliveryReceiptId(DeliveryReceiptRequest.addTo(message));
            }
            chatwithitem.setMessage(wrappedMessageToSend);
            chatwithitem.setStanzaId(stanzaId);
            chatwithitem.setIsGroup(isGroupMessage);
            chatwithitem.setList(isListMessage);
            chatwithitem.setMeReadYN("Y");
            chatwithitem.setSend(true);
            chatwithitem.setAuthorUserName(UserSession.getUserName());
            chatwithitem.setMessageTags(wrapper.getTags());
            // The sent-acknowledgement flag starts as "E". The read flag is "Y" because the sender
            // has already seen their own message.
            chatwithitem.setSent_ackYN("E");
            String messageType = "TEXT_SENT";

            if (hasStagedMedia) {
                chatwithitem.setFileYN("U");
                chatwithitem.setMedia(true);
                chatwithitem.setAttachmentPath(currentFilePath);
                chatwithitem.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_NOT.toString());
                // Media rows store the attachment path, start with the UPLOAD_NOT status and take
                // the media type name. Text rows keep TEXT_SENT.
                messageType = MessageType.typeName(MessageTypeHelper.getMediaType(currentFilePath, true));

            } else {
                chatwithitem.setMedia(false);
            }

            chatwithitem.setMessageType(messageType);
            chatwithitem.setInsert_time(System.currentTimeMillis());

            if (isGroupMessage || isListMessage) {
                // Group and list rows record toJid both as the group JID and as the chat partner.
                chatwithitem.setGroupJid(toJid);
            }
            chatwithitem.setChatWithUserName(toJid);

            if (!hasStagedMedia) {
                message.addExtension(new FmtTwoExtension(chatwithitem.getTid(), ""));
            }

            MessageStore2 store = new MessageStore2(getApplication());
            // The row is stored before anything goes out. A non-positive id skips every remaining
            // step for this item.
            long messageId = store.insertChat(chatwithitem);

            if (messageId > 0) {
                // This UPLOADING status is set only on the in-memory row and is not written back
                // to the store here.
                chatwithitem.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOADING.toString());
                chatwithitem.setId(messageId);

                // When offline, a toast is shown, the stored row is marked UPLOAD_FAILED by stanza
                // id, and the item is counted as done.
                if (!MessageTypeHelper.isConnected(getApplicationContext())) {
                    SKToast.show(getApplicationContext(),
                            "Please check internet connectivity", SKToast.POSITION.BOTTOM);
                    chatwithitem.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString());
                    store.updateUploadStatus(stanzaId, ChatClass.UploadDownloadStatus.UPLOAD_FAILED, null);
                    updateSendProgress();
                } else if (hasStagedMedia) {

                    // For media, the upload is described in a transfer object and serialized to
                    // JSON with Gson for UploadTask. The same local path serves as the file name,
                    // remote path and root path.
                    final GIMXMPPFileTransferObject fileTransferObject = new GIMXMPPFileTransferObject();
                    fileTransferObject.setFileName(currentFilePath);
                    fileTransferObject.setStanzaId(stanzaId);
                    fileTransferObject.setGroupMessages((isGroupMessage || isListMessage));
                    fileTransferObject.setRemotePath(currentFilePath);
                    fileTransferObject.setRootPath(currentFilePath);
                    fileTransferObject.setRemarks(captionText);

                    if (isGroupMessage || isListMessage) {
                        fileTransferObject.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                        fileTransferObject.setGroupjid(toJid);
                        fileTransferObject.setGroupMessages(true);
                    } else {
                        fileTransferObject.setGroupMessages(false);
                    }
                    fileTransferObject.setJid(toJid);
                    fileTransferObject.setListMessages(isListMessage);
                    fileTransferObject.setMessageWrapper(chatwithitem.getMessage());

                    final String json = new Gson().toJson(fileTransferObject);

                    // After 200 ms on this activity's handler, the stanza is marked UPLOADING in
                    // the application-wide map, and then an UploadTask starts with the XMPP
                    // connection and this activity.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            GIMApplication.uploadStatus.put(stanzaId, "UPLOADING");
                           new UploadTask(GIMXMPPConnection.getInstance(getApplicationContext()).getXmppConnection(), PreviewFiles.this, null, null, progressBar).execute(json);
                        }
                    }, 200);
                } else {
                    // For text, group messages go through sendGroupMessage to toJid. List and
                    // one-to-one messages go through sendEncryptedMessage, with list messages
                    // already addressed to the bot. The item is then counted.
                    if (isGroupMessage || isListMessage) {

                        if (!isListMessage)
                            GIMXMPPConnection.getInstance(getApplicationContext()).sendGroupMessage(toJid, message);
                        else
                            GIMXMPPConnection.getInstance(getApplicationContext()).sendEncryptedMessage(message);
                    } else {
                        GIMXMPPConnection.getInstance(getApplicationContext()).sendEncryptedMessage(message);
                    }
                    updateSendProgress();
                }

            }

        }

    }
}
