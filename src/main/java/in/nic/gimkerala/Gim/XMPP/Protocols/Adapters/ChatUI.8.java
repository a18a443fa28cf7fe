package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import in.nic.gimkerala.Activities.GroupDetail;
import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.UserProfile;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.PresenceStatus;
import in.nic.gimkerala.R;
import in.nic.gimkerala.gimpack.chat.GimContact;

import app.core.AppLogger;
import app.core.AuthPromptHelper;
import app.core.FileInfoBuilder;
import app.core.FileOpener;
import com.google.gson.Gson;
import app.core.MediaFileUtils;
import app.core.MessageStore2;
import app.core.MessageTypeHelper;
import app.core.PreferenceStore2;
import app.core.SandesHomeActivity;
import app.core.UriReader;
import app.core.UserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatUI extends SandesHomeActivity implements AuthPromptHelper.AuthCallback, Animation.AnimationListener {
    public String contactJid;
    public EditText messageInput;
    public BottomSheetDialog bottomSheet;
    public ChatType chatType;
    public RecyclerViewAdapter chatAdapter;
    public GimContact contact;
    public String fileDescription;
    public Dialog popupDialog;
    public List<ChatClass> messages;
    public TextView mentionText = null;
    public boolean hasDescription = false;
    public int authType = 1;
    public boolean isGroup = false;
    public boolean isActive = false;
    public String attachmentPath = null;
    public long elapsedMillis = 0L; //size in bytes
    public boolean isItalic = false;

    public enum ChatType{
        GROUP, LIST, ONE_TO_ONE, BROADCAST
    }

    public final void showPresenceStatus(String status){
        PresenceStatus presenceStatus = new PresenceStatus();
        Gson fileTransferSerializer = new Gson();
        // A null status or "Available" skips parsing, so the default PresenceStatus is used for
        // the status-code check below. If parsing fails, the exception is logged and the same
        // default object is used.
        if (status!=null && !status.equalsIgnoreCase("Available")){
            try{
                presenceStatus = fileTransferSerializer.fromJson(status,PresenceStatus.class);
                // A show value of "N" hides the status line outright, whatever the status code is.
                if (presenceStatus.getShow().equalsIgnoreCase("N")){
                    mentionText.setVisibility(View.GONE);
                    return;
                }
            } catch (Exception e){
                AppLogger.logError(e.getMessage(),e);
            }
        }
        // Status code "1" keeps the text set but hides the line. Any other code shows it.
        if (!presenceStatus.getStatusCode().equals("1")){
            mentionText.setText(presenceStatus.getStatusText());
            mentionText.setVisibility(View.VISIBLE);
        } else {
            mentionText.setText(presenceStatus.getStatusText());
            mentionText.setVisibility(View.GONE);
        }
    }

    public final void openContactDetail() {
        if (ChatType.ONE_TO_ONE.equals(this.chatType)) {
            // JIDs starting with "cbot-nic.in" have no profile screen, so a tap does nothing.
            if (this.contactJid.startsWith("cbot-nic.in")) {
                return;
            }
            Intent intent = new Intent((Context) this, UserProfile.class);
            intent.putExtra("DATA", this.contactJid);
            startActivity(intent);
            return;
        } else if (messageInput.isEnabled()) {
            Intent intent2 = new Intent((Context) this, GroupDetail.class);
            // The value 536870912 is 0x20000000, which is Intent.FLAG_ACTIVITY_SINGLE_TOP. It
            // reuses GroupDetail if it is already on top of the stack.
            intent2.setFlags(536870912);
            intent2.putExtra("CHAT_TYPE", this.chatType.toString());
            intent2.putExtra("EXTRA_CONTACT_JID", this.contactJid);
            startActivity(intent2);
        }
    }

    /**
     * Method to replace if recalled message is received
     *
     * @param stanzaId stanza id of the recall message, starting with "R_"
     * @return true if the original message was found and replaced
     */
    public final boolean replaceRecalledMessage(String stanzaId) {
        // Check if the stanzaId starts with "R_" directly
        if (stanzaId != null && stanzaId.startsWith("R_")) {
            // This removes every "R_" in the id, not only the prefix, so "R_abc" becomes "abc".
            // The recall record itself is looked up under the full prefixed id.
            String originalMessageId = stanzaId.replace("R_", "");

            // Find the recalled message using the stanza ID
            ChatClass recallMessage = new MessageStore2(getApplicationContext()).findMessageByStanzaId(stanzaId);

            // Check if the recalled message exists and its type is RECALL_MESSAGE
            if (recallMessage != null && recallMessage.getMessageType().equals(ChatClass.Type.RECALL_MESSAGE.name())) {
                // Iterate from the end of the messages list, checking at most the last 50 messages
                int count = 0;
                // Only the newest 50 entries of the in-memory list are searched. A recalled
                // message older than that is not replaced on screen and the method returns false.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    count++;
                    if (count > 50) break;
                    // Check if the stanzaId matches the original message ID
                    if (messages.get(i).getStanzaId().equals(originalMessageId)) {
                        // Replace the message at index i with the recalled message
                        messages.set(i, recallMessage);
                        // Notify the adapter that the item at index i has changed
                        chatAdapter.notifyItemChanged(i);
                        // Return true to indicate that the message was found and replaced
                        return true;
                    }
                }
            }
        }
        // Return false if the message was not found or replaced
        return false;
    }

    /**
     * Method to save the typed message
     */
    public void saveDraftMessage() {
        try {
            // An empty or missing draft stores an empty string, which overwrites any earlier
            // draft. Only one draft is kept across all chats, tagged with its JID.
            String data = "";
            if (messageInput.getText() != null && !messageInput.getText().toString().isEmpty()) {
                Map<String, Object> map = new HashMap<>();
                map.put("JID", this.contactJid);
                map.put("MSG", messageInput.getText().toString());
                data = new Gson().toJson(map);
            }
            PreferenceStore2.saveString("LAST_TYPED_MESSAGE", data, GIMApplication.getAppContext());
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

    public final synchronized void markMessagesRead(String stanzaId, int unreadcount) {
        int j = messages.size() - 1;
        // Walks back from the newest message to the one whose stanza id matches, ignoring case.
        // The loop stops at index 0 without checking it, so if no later entry matches, j ends at 0
        // and counting starts from the first message.
        while (j > 0 && !messages.get(j).getStanzaId().equalsIgnoreCase(stanzaId)) {
            j--;
        }
        // Marks up to unreadcount of the current user's own messages as read, moving toward older
        // entries from j. Messages by other authors are skipped and do not use up the count. The
        // loop also ends when j drops below 0.
        while (unreadcount > 0) {
            if (j < 0 || j >= messages.size()) {
                break;
            }
            ChatClass chatClass = this.messages.get(j);
            j--;
            if (chatClass.getAuthorUserName().equalsIgnoreCase(UserSession.getCurrentUserName())) {
                chatClass.setReceiver_readYN("Y");
                // j was already decremented, so j + 1 is the index of the item that was just
                // changed.
                chatAdapter.notifyItemChanged(j + 1);
                unreadcount--;
            }
        }
    }

    public final void deleteChat() {
        try {
            new MessageStore2(getApplicationContext()).deleteChatMessages(contactJid);
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

    /**
     * When isStarredYN is passed to the store, the in-memory list keeps only starred messages
     * ("Y") and drops null entries. It walks backward so that removing an item does not shift
     * indexes still to be visited.
     */
    public final void clearChat(boolean isStarredYN) {
        try {
            new MessageStore2(getApplicationContext()).clearChatMessages(contactJid, isStarredYN);

            for (int i = messages.size() - 1; i >= 0; i--) {
                ChatClass chatClass = messages.get(i);
                if (chatClass==null) {
                    messages.remove(i);
                } else if (!"Y".equals(chatClass.getStarYN())) {
                    messages.remove(i);
                }
            }

            chatAdapter.refreshItems();
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }
    }

    public void showOriginalMessagePopup(final MessageWrapper messageWrapper) {

        getLayoutInflater().inflate(R.layout.custompopup, null);

        popupDialog = new BottomSheetDialog(this);
        popupDialog.setCanceledOnTouchOutside(true);
        popupDialog.setCancelable(true);
        popupDialog.setContentView(R.layout.custompopup);
        TextView txtclose = (TextView) popupDialog.findViewById(R.id.txtclose);
        final LinearLayout from = (LinearLayout) popupDialog.findViewById(R.id.layout);
        LinearLayout to = (LinearLayout) popupDialog.findViewById(R.id.popup);
        final TextView authorView = (TextView) popupDialog.findViewById(R.id.author);
        final TextView timeView = (TextView) popupDialog.findViewById(R.id.time);
        final TextView messageView = (TextView) popupDialog.findViewById(R.id.message);
        ImageView imageView = (ImageView) popupDialog.findViewById(R.id.image);
        LinearLayout navigateToOriginal = (LinearLayout) popupDialog.findViewById(R.id.navigate_to_original);

        authorView.setText("");
        messageView.setText("");
        timeView.setText("");

        // Forwarded messages shrink the header strip to a fixed height of 50 px and tint both
        // panels blue.
        if (messageWrapper.getResponseType() == MessageWrapper.WrapperType.FORWARD) {
            ViewGroup.LayoutParams layoutParams = from.getLayoutParams();
            layoutParams.height = 50;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            from.setLayoutParams(layoutParams);
            from.setBackgroundResource(R.color.blue);
            to.setBackgroundResource(R.color.blue);
        }

        if (messageWrapper.isHasOriginalMessageContentType()) {
            if (messageWrapper.getOriginalMessageContentType() == MessageWrapper.ContentType.MEDIA) {
                if (MessageTypeHelper.detectContentType(messageWrapper.getOriginalMessage(), true)
                        .toString().startsWith("IMAGE")) {
                    if (messageWrapper.isHasOriginalMessageMetaData()) {
                        messageView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        // For image media, the thumbnail comes from Base64 metadata and not from
                        // the message body. Without metadata, the text view stays visible.
                        Glide.with(getApplicationContext()).load(
                                Base64.decode(messageWrapper.getOriginalMessageMetaData(),
                                        Base64.DEFAULT)).into(imageView);
                    }
                } else if (MessageTypeHelper.detectContentType(messageWrapper.getOriginalMessage(), true)
                        .toString().startsWith("GIMOJI")) {
                    if (messageWrapper.isHasOriginalMessageMetaData()) {
                        messageView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        // For a GIMOJI, the original message text is itself treated as the image
                        // URI.
                        Glide.with(getApplicationContext()).load(Uri.parse(
                                messageWrapper.getOriginalMessage())).into(imageView);
                    }
                }
            }
        }

        String authorMessage = messageWrapper.getOriginalMessageAuthor();
        String userName = chatAdapter.resolveName(authorMessage);
        // A resolved name that still contains "@" is cut to the part before the first "@". For
        // example, "alice@host" is shown as "alice".
        if (userName.contains("@")) {
            String[] str = userName.split("@");
            authorView.setText(str[0]);
        } else {
            authorView.setText(userName);
        }

        String originalMessage = messageWrapper.getOriginalMessage();
        if (originalMessage == null) {
            originalMessage = "";
        }
        // For download links, only the last path segment is shown. For example,
        // ".../v1/api/download/abc.pdf" becomes "abc.pdf".
        if (originalMessage.contains("/v1/api/download/")) {
            String[] str = originalMessage.split("/");
            originalMessage = str[str.length - 1];
        }

        navigateToOriginal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNotice(ChatUI.this, messageWrapper.getOriginalMessageId());
                popupDialog.dismiss();
            }
        });

        // Html.fromHtml with a mode flag exists only from API 24 (N). Older devices use the
        // one-argument form.
        messageView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml("" + originalMessage, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml("" + originalMessage));
        timeView.setText(messageWrapper.getOriginalMessageTimeAsString());
        txtclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupDialog.show();
    }

    /**
     * Returns the first run of exactly i digits, or null. The text must contain "OTP", and the
     * match is case-sensitive. Since \d{i} is not anchored, a longer digit run also yields its
     * first i digits. For example, i=4 on "OTP 123456" gives "1234".
     */
    public String extractOtp(String str, int i) {
        if (!str.contains("OTP")) {
            return null;
        }
        Matcher matcher = Pattern.compile("\\d{" + i + "}").matcher(str);
        return matcher.find() ? matcher.group() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Any other result, such as a cancel, only resets the composer.
        if (resultCode == -1) {
            try {
                try {
                    if (bottomSheet != null) {
                        bottomSheet.hide();
                    }
                } catch (Exception e) {
                    AppLogger.logError(e.getMessage(), e);
                }
                Uri selectedImage;
                File camera;
                switch (requestCode) {
                    case 5000:
                        hasDescription = true;
                        fileDescription = data.getStringExtra("desc");
                        sendMessage();
                        break;
                    case 123:
                        selectedImage = data.getData();
                        if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                            int tmpLength = 0;
                            ArrayList<String> strings = new ArrayList<>();
                            // Multi-select is capped at 10 files. Any beyond the tenth are dropped
                            // after a toast.
                            if (data.getClipData().getItemCount() > 10) {
                                SKToast.showToast(this, "Maximum " + 10 + " files can send at a time", SKToast.POSITION.TOP);
                                tmpLength = 10;
                            } else {
                                tmpLength = data.getClipData().getItemCount();
                            }
                            for (int i = 0; i < tmpLength; i++) {

                                selectedImage = data.getClipData().getItemAt(i).getUri();
                                try {
                                    elapsedMillis = FileInfoBuilder.getFileSize(selectedImage, getApplicationContext());
                                    // Empty files and files over the upload limit are skipped one
                                    // by one, and the rest still go through. The limit is shown in
                                    // MB. For example, 26214400 / 1024 / 1024 = 25 MB.
                                    if (elapsedMillis == 0 || elapsedMillis > SandesHomeActivity.userUploadLimit) {
                                        SKToast.showToast(getApplicationContext(), getFileName(selectedImage) + " - " + getString(R.string.file_size_limit_one) + "1 KB" + " - " + SandesHomeActivity.userUploadLimit / 1024 / 1024 + " MB.", SKToast.POSITION.BOTTOM);
                                        continue;
                                    }
                                    attachmentPath = MediaFileUtils.copyUriToFile(this, selectedImage);
                                    if (attachmentPath != null) {
                                        strings.add(attachmentPath);
                                    }
                                } catch (Exception e) {
                                    AppLogger.logError(e.getMessage(), e);
                                }
                            }
                            // attachmentPath holds the last file that was copied, or an earlier
                            // value if none was copied. The full set is in strings, which can be
                            // empty if every file was skipped.
                            showAttachmentPreview(attachmentPath, requestCode, strings);
                        } else {
                            try {
                                elapsedMillis = FileInfoBuilder.getFileSize(selectedImage, getApplicationContext());
                                if (elapsedMillis == 0 || elapsedMillis > SandesHomeActivity.userUploadLimit) {
                                    SKToast.showToast(getApplicationContext(), getString(R.string.file_size_limit) + "1 KB" + " - " + SandesHomeActivity.userUploadLimit / 1024 / 1024 + " MB.", SKToast.POSITION.BOTTOM);
                                    // If getting the size throws, the exception is only logged,
                                    // and the file is still copied and previewed.
                                    return;
                                }
                            } catch (Exception e) {
                                AppLogger.logError(e.getMessage(), e);
                            }
                            attachmentPath = MediaFileUtils.copyUriToFile(this, selectedImage);
                            if (attachmentPath == null) {
                                SKToast.showToast(getApplicationContext(), "Unable to send selected file", SKToast.POSITION.BOTTOM);
                                return;
                            }
                            showAttachmentPreview(attachmentPath, requestCode, null);
                        }
                        break;

                    case 0:
                        // The camera image is expected at GIMS/Files/temp.jpg under external app
                        // storage. The folder is created first so that listFiles does not return
                        // null because the directory is missing.
                        String filename1 = "temp.jpg";
                        File storageDir1 = GIMApplication.getAppContext().getExternalFilesDir("GIMS");
                        File fileloc = new File(storageDir1, "/Files");
                        fileloc.mkdirs();
                        camera = null;
                        File[] arrayOfFiles = fileloc.listFiles();
                        for (File file : arrayOfFiles) {
                            if (file.getName().equals(filename1)) {
                                camera = file;
                                break;
                            }
                        }

                        if (camera != null && camera.exists()) {
                            try {
                                elapsedMillis = FileInfoBuilder.getFileSize(Uri.fromFile(camera), getApplicationContext());
                                // Unlike gallery picks, the camera path does not reject a
                                // zero-byte file. Here the limit is reported in bytes.
                                if (elapsedMillis > SandesHomeActivity.userUploadLimit) {
                                    SKToast.showToast(getApplicationContext(), getString(R.string.file_size_limit) + " " + SandesHomeActivity.userUploadLimit + " Bytes", SKToast.POSITION.BOTTOM);
                                    return;
                                }
                            } catch (Exception e) {
                                AppLogger.logError(e.getMessage(), e);
                            }
                            try {
                                attachmentPath = FileOpener.resolvePath(UriReader.readUri(getApplicationContext(), Uri.fromFile(camera)));
                            } catch (Exception e) {
                                AppLogger.logError(e.getMessage(), e);
                                // If resolving through the content reader fails, the preview falls
                                // back to the file's direct path.
                                attachmentPath = camera.getAbsolutePath();
                            }
                            showAttachmentPreview(attachmentPath, requestCode, null);
                        } else {
                            Toast.makeText(getBaseContext(), "Error while capturing image", Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;

                    case 6000:
                        // The returned list is read and then discarded, so this request code has
                        // no effect.
                        data.getStringArrayListExtra("uriList");
                        break;

                    case 6600:
                        String contactVCard = data.getStringExtra("CONTACT_FOR_SHARE");
                        contact = new Gson().fromJson(contactVCard, GimContact.class);
                        buildContactVCard(contact);
                        showContactInfo();
                        break;
                }
            } catch (Exception e) {
                AppLogger.logError(e.getMessage(), e);
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                resetComposer();
            }
        } else {
            try {
                resetComposer();
            } catch (Exception e) {
                AppLogger.logError(e.getMessage(), e);
                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                resetComposer();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The auth type is read before super.onBackPressed() finishes the activity. When it is not
        // 1, the session is saved and MainActivity is brought back with CLEAR_TOP, which drops any
        // activities above it.
        int currentAuthType = authType;
        super.onBackPressed();
        if (currentAuthType != 1) {
            saveChatSession();
            Intent mainActivity = new Intent(this, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivity);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
