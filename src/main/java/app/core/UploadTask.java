/*
 * Uploads one file attachment in the background over an XMPP connection, then sends a chat message
 * that points to the uploaded file. The caller passes a JSON transfer object to execute;
 * doInBackground parses it into fields, optionally encrypts the file, uploads it and returns the
 * remote URL or an error text. Progress goes to the row's ProgressBar, a notification with id 99
 * and an UPLOAD_PROGRESS broadcast. onPostExecute checks that the result is an https URL, fills
 * the message wrapper with file keys and a checksum, stores the chat and sends it. The shared
 * GIMApplication.uploadStatus map and the message store record the state for the stanza id:
 * UPLOADING, then UPLOAD_NOT, then UPLOAD_SUCCESS or UPLOAD_FAILED.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.PreviewFiles;
import in.nic.gimkerala.Activities.PreviewImageList;
import in.nic.gimkerala.Crypto.natives.link;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Adapters.RecyclerViewAdapter;
import in.nic.gimkerala.Gim.XMPP.Protocols.FileUpload.FileUploader;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;
import in.nic.gimkerala.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.httpfileupload.UploadProgressListener;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import com.google.gson.Gson;

/**
 * The input is the transfer-object JSON, progress values are percentages (or -20 for failure), and
 * the result is the remote file URL or an error text.
 */
public class UploadTask extends AsyncTask<String, Long, String> {

    public   ProgressBar progressBar;
    public   Context context;
    public   String rootPath=null;
    public   String recipient=null;
    public   boolean groupMessages=false;
    public   boolean listMessages;
    public   String remarks="";
    public   RecyclerViewAdapter adapter;
    public   RecyclerView recyclerView;
    /**
     * Holds the view holder of the message row being uploaded, if that row was on screen when the
     * upload started.
     */
    public   MessageViewHolder currentItem;
    public   String stanzaId;
    public MessageWrapper wrapper;
    public   FileUploader uploader;
    /**
     * Created only when file encryption is on; onPostExecute later reads its keys, hash and vector
     * under the same setting.
     */
    public   FileCryptoHelper fileCrypto;


    /**
     * Static, so every instance shares the one connection, and each new task replaces it.
     */
    public  static   XMPPConnection connection;

    /**
     * The conn argument is replaced at once by the application-wide connection. The adapter and
     * recycler view are kept only if both are non-null.
     */
    public  UploadTask(XMPPConnection conn, Context context, RecyclerViewAdapter adapter, RecyclerView recyclerView, ProgressBar progressBar ) {

        connection  = conn;
        this.context=context;
        this.progressBar = progressBar;
        if (adapter!=null && recyclerView !=null){
            this.adapter = adapter;
            this.recyclerView = recyclerView;
        }

           // If the connection is up, the uploader is created now; otherwise it is created lazily
           // in doInBackground.
           connection = GIMXMPPConnection.getInstance(this.context).getXmppConnection();
        if(connection!=null) {
            if (connection.isConnected()) {
                this.uploader = FileUploader.getInstanceFor(connection);
            } else {
                Intent intentUI;
                // The fields read in this branch are filled only by doInBackground, so at
                // construction they still hold their initial values (false, null, null).
                if (groupMessages) {
                    intentUI = new Intent("in.nic.gimkerala.gimpack.REFRESH_UI_GROUP");
                } else {
                    intentUI = new Intent("in.nic.gimkerala.gimpack.REFRESH_UI");
                }
                intentUI.setPackage(this.context.getPackageName());
                intentUI.putExtra("b_from", recipient);
                intentUI.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", this.stanzaId);
                this.context.sendBroadcast(intentUI, "in.nic.gimkerala.GIMPERMISSION");
            }
        }
    }

    /**
     * Takes its single argument as the transfer-object JSON. Each pass of the loop below either
     * returns or leaves it, so the body runs once. A null return or any text that is not an https
     * URL is treated as a failure by onPostExecute.
     */
    @Override
    public String doInBackground(String... params) {

        // Parse the transfer object from the JSON argument
        String data = params[0];
        GIMXMPPFileTransferObject fileTransferObject = new GIMXMPPFileTransferObject();
        Gson parser = new Gson();
        fileTransferObject = parser.fromJson(data,GIMXMPPFileTransferObject.class);
        // Recipient is the group JID for group messages and the user JID otherwise; the stanza id
        // keys the status map, the store and the broadcasts.
        this.wrapper = new MessageWrapper(fileTransferObject.getMessageWrapper());
        this.rootPath = fileTransferObject.getRootPath();
        this.remarks = fileTransferObject.getRemarks();
        this.groupMessages = fileTransferObject.isGroupMessages();
        this.listMessages = fileTransferObject.isListMessages();
        this.recipient = this.groupMessages ? fileTransferObject.getGroupjid() : fileTransferObject.getJid();
        this.stanzaId = fileTransferObject.getStanzaId();
        this.stanzaId = fileTransferObject.getStanzaId();
        // Update hashmap
        GIMApplication.uploadStatus.put(this.stanzaId, "UPLOADING");

        // A small starting value with indeterminate mode off shows that the upload has begun.
        if(this.progressBar!=null){
            this.progressBar.setProgress(2);
            this.progressBar.setIndeterminate(false);
        }

        // Scans from the newest message backwards for the one whose stanza id matches, ignoring
        // case. If its row is not laid out, findViewHolderForAdapterPosition gives null, none of
        // the four holder types match, and the progress bar passed in is kept.
        if (recyclerView!=null && adapter !=null) {
            for (int i = adapter.getMessageCount() - 1; i >=0; i--) {
                if(adapter.getMessage(i).getStanzaId().equalsIgnoreCase(this.stanzaId)){
                    // Find progress bar
                    currentItem = (MessageViewHolder)this.recyclerView.findViewHolderForAdapterPosition(i);
                if (currentItem instanceof FileMessageHolder) {
                    progressBar = ((FileMessageHolder)currentItem).getProgressBar();
                }else
                if (currentItem instanceof ImageMessageHolder) {
                    this.progressBar = ((ImageMessageHolder)currentItem).getProgressBar();
                }else
                if (currentItem instanceof AudioCaptionHolder) {
                    this.progressBar = ((AudioCaptionHolder)currentItem).getProgressBar();
                }else
                if (currentItem instanceof OtherSentHolder) {
                    this.progressBar = ((OtherSentHolder)currentItem).getProgressBar();
                }
                    break;
                }

            }
        }

        // The same id is used by onProgressUpdate and by each cancel call, so they all address one
        // notification.
        Integer NOTIFICATION_ID = 99;

        Intent intent = new Intent(context, MainActivity.class);
        NotificationHelper.showMessageNotification(this.context,  "Sandes", "Uploading", "Sandes Uploading","Uploading file ",NOTIFICATION_ID,intent,false);

        uploadLoop: while(true) {
            // With no connection the loop ends and null is returned, which onPostExecute reports
            // as a failed upload.
            if (connection == null) {
                break uploadLoop;
            }

            try {

                try {
                    if (uploader == null) {
                        uploader = FileUploader.getInstanceFor(connection);
                    }
                } catch (Exception error) {
                    // If the uploader cannot be created, the message is marked failed here and
                    // null is returned.
                    markUploadFailed();
                    break uploadLoop;
                }

                MessageStore2 chatStore = new MessageStore2(GIMApplication.getAppContext());
                // The status is set to UPLOAD_NOT in both the map and the store before the
                // transfer. A store error is only logged, and notifyDataChanged runs either way.
                GIMApplication.uploadStatus.put(this.stanzaId,"UPLOAD_NOT");
                try {
                    chatStore.openDatabase();
                    chatStore.updateUploadStatus( this.stanzaId, ChatClass.UploadDownloadStatus.UPLOAD_NOT, null);
                }catch (Exception e){
                    AppLogger.error(e.getMessage(),e);
                }
                finally {
                    chatStore.notifyDataChanged();
                }

                if (uploader == null) {
                    uploader = FileUploader.getInstanceFor(connection);
                }



                String currentPath ;

                // The encryption switch is a string resource compared with "Yes". When it is on,
                // the encrypted copy is uploaded, while rootPath still names the plain file that
                // the checksum is computed over later.
                if (GIMApplication.getAppContext().getString(R.string.FILE_E2EE_ENABLED).equals("Yes")){
                    fileCrypto = new FileCryptoHelper(rootPath);
                    currentPath = fileCrypto.encryptFile();
                }
                else {
                    currentPath = rootPath;
                }

                // The uploaded URL, converted to text, becomes the task result.
                return uploader.uploadFile(new File(currentPath), new UploadProgressListener() {
                        @Override
                        public void onUploadProgress(long uploadedBytes, long totalBytes) {
                            // Percent is the share of bytes sent, for example 512 of 1024 gives
                            // 50. Two equal sentinel pairs take priority: -10/-10 reports 100 and
                            // -20/-20 marks the upload failed. Normal progress is capped at 98, so
                            // only the sentinel reaches 100. A zero total gives Infinity, which
                            // the cast turns into a huge value, so 98 is reported.
                            Long percent = (long)(((float)uploadedBytes / totalBytes)*100);
                            if(uploadedBytes==-10 && totalBytes==-10){
                                UploadTask.this.publishProgress(new Long[]{(long) 100});

                            }else if(uploadedBytes == -20 && totalBytes==-20) {
                                // Update hashmap
                                GIMApplication.uploadStatus.put(UploadTask.this.stanzaId,"UPLOAD_FAILED");
                                UploadTask.this.publishProgress(new Long[]{(long) -20});

                            }else if(percent>98) {
                                UploadTask.this.publishProgress(new Long[]{(long) 98});

                            }else
                            {
                                UploadTask.this.publishProgress(new Long[]{percent});

                            }

                        }
                    }).toString();

            } catch (InterruptedException | XMPPException.XMPPErrorException e) {
                NotificationHelper.cancelNotification(this.context, NOTIFICATION_ID);
                Thread.currentThread().interrupt();
                return null;
            } catch (SmackException e) {
                NotificationHelper.cancelNotification(this.context, NOTIFICATION_ID);
                return "Error: Please try later. ";
            } catch (IOException e) {
                NotificationHelper.cancelNotification(this.context, NOTIFICATION_ID);
                return "IO Error. Please try later. ";
            } catch (Exception ex) {
                NotificationHelper.cancelNotification(this.context, NOTIFICATION_ID);
                return "Error: Please try later.  ";
            }
        }

        return  null;

    }

    /**
     * Runs on the UI thread for each value published from the upload listener. It updates the
     * row's bar, the notification and a broadcast to listeners that can show the percentage.
     */
    @Override
    public void onProgressUpdate(Long... i) {
        super.onProgressUpdate(i);

        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(false);
        }
        if(this.progressBar!=null) {
            // The Long is turned into an int through its text, for example 45 becomes "45" and
            // then 45; -20 is passed through unchanged.
            this.progressBar.setProgress(Integer.parseInt(Long.toString(i[0])));
        }
        Integer NOTIFICATION_ID = 99;
        NotificationManager mNotifyManager = (NotificationManager) GIMApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Update the upload notification
        Notification.Builder builder = new Notification.Builder(GIMApplication.getAppContext());
        // Ongoing keeps the notification from being swiped away while the upload runs; the maximum
        // of 100 matches the percentage scale.
        builder.setOngoing(true)
                .setContentTitle("File upload")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("Sandes")
                .setProgress(100, Integer.parseInt(Long.toString(i[0])), false);
        mNotifyManager.notify(NOTIFICATION_ID, builder.build());

        Intent intentUI ;
            // The percentage travels as text along with the stanza id and recipient, so a receiver
            // can find the matching message. The permission restricts which receivers get it.
            intentUI  = new Intent("in.nic.gimkerala.gimpack.UPLOAD_PROGRESS");
        intentUI.setPackage(context.getPackageName());
        intentUI.putExtra("in.nic.gimkerala.gimpack.UD_PERCENTAGE",Long.toString(i[0]));
        intentUI.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID",this.stanzaId);
        intentUI.putExtra("b_to",this.recipient);
        context.sendBroadcast(intentUI,"in.nic.gimkerala.GIMPERMISSION");
    }


    /** Marks the message failed in the status map and the store. */
    private void markUploadFailed() {
        // Sets the map and the store to UPLOAD_FAILED. Store errors are logged, and
        // notifyDataChanged still runs.
        MessageStore2 chatStore = new MessageStore2(GIMApplication.getAppContext());
        GIMApplication.uploadStatus.put(this.stanzaId,"UPLOAD_FAILED");
        // Update the chat
        try {
            chatStore.openDatabase();
            chatStore.updateUploadStatus( this.stanzaId, ChatClass.UploadDownloadStatus.UPLOAD_FAILED, null);
        }catch (Exception e){
            AppLogger.error(e.getMessage(),e);
        }
        finally {
            chatStore.notifyDataChanged();
        }
    }

    /**
     * Runs on the UI thread with the result of doInBackground. It cancels notification 99 first,
     * so on success, failure or error the progress notification is gone.
     */
    @Override
    public void onPostExecute(String result) {
        NotificationHelper.cancelNotification(this.context, 99);
        FileInputStream fileInputStream  = null;
        try {

            // These activity hooks run before the result is checked, so they run whether or not
            // the upload succeeded.
            if(this.context instanceof PreviewFiles) {
                ((PreviewFiles) this.context).updateSendProgress();
            }

            if(this.context instanceof PreviewImageList){
                ((PreviewImageList) this.context).buildAndSendMessage();
            }

            if (result == null || !URLUtil.isValidUrl(result) || !result.startsWith("https://")) {
                markUploadFailed();
                SKToast.show(GIMApplication.getAppContext(), "Upload failed. ", SKToast.POSITION.TOP);
            }
                else {


                this.wrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
                this.wrapper.setContentType(MessageWrapper.ContentType.MEDIA);
                // The local file path is cleared in the wrapper before it is sent; the path is
                // still kept in the stored chat row below.
                this.wrapper.setLocalFile("");
                this.wrapper.setMediaDescription(this.remarks);

                if (GIMApplication.getAppContext().getString(R.string.FILE_E2EE_ENABLED).equals("Yes")) {
                    String fileUrl = URLDecoder.decode(result, "UTF-8").split("&")[0];

                    String signature = result.split("\\?")[1];
                    signature = signature.split("&")[1];
                    signature = signature.replace("signature=", "");


                    this.wrapper.setFileSignature(signature);

                    this.wrapper.setMessage(fileUrl);

                    // The file name, content type, keys, HMAC, hash and vector come from the same
                    // helper that encrypted the file, which the receiver needs to decrypt it.
                    this.wrapper.setFileName(fileCrypto.getFileName());
                    this.wrapper.setFileActContentType(fileCrypto.getContentType());
                    this.wrapper.setFileKey(fileCrypto.getFileKey());
                    this.wrapper.setFileHMACKey(fileCrypto.getHmacKey());
                    this.wrapper.setFileHMAC(fileCrypto.getHmac());
                    this.wrapper.setFileHash(fileCrypto.getFileHash());
                    this.wrapper.setInitialVec(fileCrypto.getInitialVector());

                } else {
                    this.wrapper.setMessage(result);

                }

                try {
                    // The digest is computed over the plain file at rootPath, not the encrypted
                    // copy.
                    MessageDigest mdigest = MessageDigest.getInstance("SHA256");

                    fileInputStream =
                            new FileInputStream(rootPath);
                    // Read in blocks, so the file is never held in memory whole.
                    byte[] fileData = new byte[8192];

                    int bytesRead;
                    while((bytesRead = fileInputStream.read(fileData)) > 0) {
                        mdigest.update(fileData, 0, bytesRead);
                    }

                    byte [] fileHash = mdigest.digest();

                    // Prepend the description so it is covered by the checksum
                    if(!this.wrapper.getMediaDescription().isEmpty()) {
                        byte [] descriptionBytes = this.wrapper.getMediaDescription().getBytes();
                        byte[] combinedCheckSum = new byte[descriptionBytes.length + fileHash.length];
                        System.arraycopy(descriptionBytes, 0, combinedCheckSum, 0, descriptionBytes.length);
                        System.arraycopy(fileHash, 0, combinedCheckSum, descriptionBytes.length, fileHash.length);
                        fileHash = combinedCheckSum;
                    }

                    FmtKeyManager fileKeys = new FmtKeyManager(fileHash);

                    this.wrapper.setFmt_hmac_key(fileKeys.getKey());
                    this.wrapper.setFmt_tsig(fileKeys.getSignature());
                    // The organisation public key and its signature are read from preferences and
                    // sent as they are stored.
                    this.wrapper.setFmt_org_pub(PreferenceStore.getString(GIMApplication.getAppContext(), "ORG_PUB_KEY"));
                    this.wrapper.setFmt_org_pub_sig(PreferenceStore.getString(GIMApplication.getAppContext(), "ORG_PUB_KEY_SIG"));
                    this.wrapper.setFmt_depth("0");

                     ChatClass chattt = new ChatClass();
                     // The HMAC from FmtKeyManager becomes the chat's tid, which is later sent in
                     // the message extension.
                     chattt.setTid(fileKeys.getHmac());

                    Message message;
                    String messageToSend = this.wrapper.getWrappedMessageToSend();
                    // Ordinary messages go straight to the recipient. List messages go to a
                    // default bot read from preferences, with the wrapped list payload naming the
                    // real recipient.
                    if(!this.listMessages) {
                        message = new Message(this.recipient, this.wrapper.getWrappedMessageToSend());
                    }else
                    {
                        message = new Message(PreferenceStore2.getString("GIM_DEFAULT_BOT", CryptoUtils.decodeBase64ToUtf8(String.format(link.linkTo('T'))),context), this.wrapper.getWrappedListMessageToSend(messageToSend,recipient));
                    }
                    // The message keeps the task's stanza id, so delivery receipts, the store and
                    // the UI broadcasts all refer to the same message.
                    message.setStanzaId(this.stanzaId);
                    // The returned receipt id is saved with the chat so that a later receipt can
                    // be matched to it.
                    String receipt = DeliveryReceiptRequest.addTo(message);

                    MessageStore2 chatStore = new MessageStore2(GIMApplication.getAppContext());

                    // The stored row holds the unwrapped message text, the local and remote paths
                    // and a success status.
                    chattt.setMessage(messageToSend);
                    chattt.setAttachmentPath(this.rootPath);
                    chattt.setAttachmentPathRemote(result);
                    chattt.setStanzaId(this.stanzaId);
                    chattt.setDeliveryReceiptId(receipt);
                    chattt.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_SUCCESS.toString());

                    // Insert the chat
                    chatStore.insertChat(chattt);
                    FmtTwoExtension ext = new FmtTwoExtension(chattt.getTid(), "");
                    message.addExtension(ext);
                    // Update hashmap
                    GIMApplication.uploadStatus.put(this.stanzaId, "UPLOAD_SUCCESS");
                    GIMXMPPConnection gimConnection;
                    // Direct chats and group list messages are sent as encrypted messages; group
                    // messages that are not list messages are sent to the group JID.
                    if(!this.groupMessages) {
                        gimConnection = GIMXMPPConnection.getInstance(this.context);
                        gimConnection.sendEncryptedMessage(message);

                    }else {
                            if(!this.listMessages) {
                                GIMXMPPConnection.getInstance(this.context).sendGroupMessage(this.recipient, message);
                            }
                            else {
                                gimConnection = GIMXMPPConnection.getInstance(this.context);
                                gimConnection.sendEncryptedMessage(message);
                            }
                    }
                } catch (Exception e) {
                    // Any error while hashing, building, storing or sending ends here.
                    AppLogger.error(e.getLocalizedMessage(), e);
                    // The message did not go out: it is marked failed as after a failed upload.
                    markUploadFailed();
                    SKToast.show(GIMApplication.getAppContext(), "Upload failed. ", SKToast.POSITION.TOP);
                }

            }

            // The refresh broadcast goes out on success and on handled failure, with the group or
            // direct action matching the message type.
            Intent intentUI;
            if (this.groupMessages) {
                intentUI = new Intent("in.nic.gimkerala.gimpack.REFRESH_UI_GROUP");
            } else {
                intentUI = new Intent("in.nic.gimkerala.gimpack.REFRESH_UI");
            }
            intentUI.setPackage(this.context.getPackageName());
            intentUI.putExtra("b_from", this.recipient);
            intentUI.putExtra("in.nic.gimkerala.gimpack.BUNDLE_MESSAGE_STANZA_ID", this.stanzaId);
            context.sendBroadcast(intentUI, "in.nic.gimkerala.GIMPERMISSION");
        }
        catch(Exception e){
            AppLogger.error(e.getMessage(),e);
        }
        finally {
            // The file stream is opened only in the success branch, so it may be null here; it is
            // closed whatever the outcome.
            if (fileInputStream != null) {
                MessageStore2.closeQuietly(fileInputStream);
            }
        }

        super.onPostExecute(result);
    }


}
