package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.nic.gimkerala.Activities.DigilockerAuthActivity;
import in.nic.gimkerala.Activities.GroupReceiptActivity;
import in.nic.gimkerala.Activities.ShareActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.R;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import app.core.AuthPromptHelper;
import app.core.MessageTypeHelper;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.gson.Gson;
import com.bumptech.glide.load.model.GlideUrl;
import app.core.SandesHomeActivity;
import app.core.PreferenceStore;
import app.core.UserSession;
import app.core.AppLogger;
import app.core.PreferenceStore2;
import app.core.ChatStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen that wires the message action bar: copy, copy OTP, star, delete, email, DigiLocker
 * upload, forward, info, reply and private reply.
 */
public class ChatUI extends SandesHomeActivity implements AuthPromptHelper.AuthCallback, Animation.AnimationListener {

    public LinearLayout editLayout, bottomContainer, copyOtpButton, emailButton, callContainer,
            bottomLayout, headerLayout, bottomBarLayout, bottomLayout2, formatBar;
    public ImageView actionIcon;
    public TextView closeView, countText, pinText, headerText, footerText, copyOtpText;
    public View downloadLayout;
    public String chatName;
    public String groupName = null;
    public boolean isSending = false;
    public boolean hasPendingMedia = false;
    public boolean isGroup = false, isActive = false;

    public LinearLayout actionContainer;


    /**
     * Binds the action bar views and attaches their listeners. Every action ends with
     * stopRecordingTask, as do both DigiLocker dialog buttons.
     */
    public void initViews() {
        downloadLayout = (View) findViewById(R.id.related);
        actionIcon = (ImageView) findViewById(R.id.messageimage);
        footerText = (TextView) findViewById(R.id.message);
        headerText = (TextView) findViewById(R.id.reply_type_text);
        actionContainer = (LinearLayout) findViewById(R.id.cancel);
        bottomLayout2 = (LinearLayout) findViewById(R.id.delete);
        bottomContainer = (LinearLayout) findViewById(R.id.copy);
        copyOtpButton = (LinearLayout) findViewById(R.id.copy_otp);
        copyOtpText = (TextView) findViewById(R.id.copy_otp_text);
        bottomLayout = (LinearLayout) findViewById(R.id.star);
        pinText = (TextView) findViewById(R.id.pintext);
        headerLayout = (LinearLayout) findViewById(R.id.forward);
        bottomBarLayout = (LinearLayout) findViewById(R.id.reply);
        editLayout = (LinearLayout) findViewById(R.id.message_info);
        callContainer = (LinearLayout) findViewById(R.id.digilocker);
        LinearLayout downloadlayout = (LinearLayout) findViewById(R.id.remove);
        countText = (TextView) findViewById(R.id.txtcount);
        emailButton = (LinearLayout) findViewById(R.id.email);
        closeView = (TextView) findViewById(R.id.close);
        formatBar = (LinearLayout) findViewById(R.id.reply_private);
        // The private reply option is hidden by default.
        formatBar.setVisibility(View.GONE);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the bar clears both reply modes along with ending the current action.
                ChatUI.stopRecordingTask(ChatUI.this);
                isSending = false;
                hasPendingMedia = false;
            }
        });

        bottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = "";
                String header = "";

                if (ChatUI.getChatMessages(ChatUI.this) == null) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                }
                if (ChatUI.getChatMessages(ChatUI.this).size() == 0) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                } else {
                    // The selection list is sorted in place by ChatClass natural order, so the
                    // transcript follows that order and not the order of selection.
                    Collections.sort(ChatUI.getChatMessages(ChatUI.this));
                    for (int i = 0; i < ChatUI.getChatMessages(ChatUI.this).size(); i++) {
                        ChatClass chatClass = (ChatClass) ChatUI.getChatMessages(ChatUI.this).get(i);
                        String msgxxx = chatClass.getMessage();
                        MessageWrapper chat = new MessageWrapper(msgxxx);
                        String chattext = msgxxx;
                        try {
                            JSONObject jObj = new JSONObject(chatClass.getMessage());
                            // The display text is taken from the "M" field when the message is
                            // JSON. If parsing fails, the raw message string stays as the text and
                            // the error is only logged.
                            chattext = jObj.getString("M");
                        } catch (JSONException e) {
                            AppLogger.logError(e.getMessage(), e);
                        }
                        String private_text = "";

                        // Sent messages whose acknowledgement flag contains "E" get a " [UD] "
                        // marker. The span tag is removed later, but the bracketed text stays in
                        // the copied transcript.
                        if (chatClass.isSent() && chatClass.getSent_ackYN().contains("E")) {
                            private_text = "<span> [UD] </span>";
                        }

                        // Download links are reduced to their last path segment. For example,
                        // ".../v1/api/download/abc/report.pdf" copies as "report.pdf".
                        if (chattext.contains("/v1/api/download/")) {
                            String[] list = chattext.split("/");
                            int arsize = list.length;
                            chattext = list[arsize - 1];
                        }
                        String firstname = chatClass.getAuthorJid().split("@")[0];
                        // The local part of the author JID has its dots replaced with a middle
                        // dot, so "a.b@host" is shown as "a·b".
                        firstname = firstname.replace(".", "\u00b7");

                        // Messages relayed by the list bot are credited to their original author
                        if (firstname.startsWith("lbot-nic\u00b7in@")) {
                            firstname = chat.getListAuthor() + " ," + chat.getListAuthorDesignation();
                        }
                        // With several messages, each line reads "name(datetime):text" and lines
                        // are joined by newlines. A single message copies only its text.
                        if (ChatUI.getChatMessages(ChatUI.this).size() > 1)
                            content = content + ((i > 0) ? "\n" : "") + firstname + "(" + chatClass.getDateTime() + private_text + "):" + chattext;
                        else
                            content = chattext;


                    }

                    // Non-greedy patterns remove each HTML tag and each entity separately.
                    // Entities are dropped, not decoded, so "&amp;" disappears from the copy.
                    content = content.replaceAll("<.*?>", "");
                    content = content.replaceAll("&.*?;", "");
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Only a multi-message copy gets a clip label and a title block with the chat
                    // name above a row of asterisks.
                    if (ChatUI.getChatMessages(ChatUI.this).size() > 1) {
                        header = "Sandes Chat with " + chatName;
                        content = chatName + "\n**********\n" + content;
                    }
                    ClipData clip = ClipData.newPlainText(header, content);
                    clipboard.setPrimaryClip(clip);
                    SKToast.showToast(getApplicationContext(), getString(R.string.copied));
                }
                ChatUI.stopRecordingTask(ChatUI.this);
            }
        });

        copyOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String header = "";

                if (ChatUI.getChatMessages(ChatUI.this) == null) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                }
                if (ChatUI.getChatMessages(ChatUI.this).size() == 0) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                } else {

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    // The OTP copy puts groupName on the clipboard, not any message text.
                    ClipData clip = ClipData.newPlainText(header, groupName);
                    clipboard.setPrimaryClip(clip);
                    SKToast.showToast(getApplicationContext(), getString(R.string.copied_otp));
                }
                ChatUI.stopRecordingTask(ChatUI.this);
            }
        });

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatUI.getChatMessages(ChatUI.this) == null) {
                    SKToast.showToast(getApplicationContext(), "Select message to star");
                    pinText.setText("Pin");
                }
                if (ChatUI.getChatMessages(ChatUI.this).size() == 0) {
                    SKToast.showToast(getApplicationContext(), "Select message to star");
                } else {
                    ChatStore entity = new ChatStore(getApplication());
                    // Star status is first written to the store for the whole selection. The loop
                    // below then mirrors the change in the in-memory list the adapter shows.
                    entity.updateStarredStatus(ChatUI.getChatMessages(ChatUI.this));
                    for (ChatClass chatClass : (List<ChatClass>) ChatUI.getChatMessages(ChatUI.this)) {
                        // Selected messages not found in the displayed list are skipped. The
                        // adapter is refreshed once per selected message either way.
                        int index = ChatUI.getPendingMessages(ChatUI.this).indexOf(chatClass);
                        if (index > -1) {
                            ChatClass sharedUser = (ChatClass) ChatUI.getPendingMessages(ChatUI.this).get(index);
                            // This is a toggle: a null or "N" flag becomes "Y", and anything else
                            // becomes "N".
                            if (sharedUser.getStarYN() != null && !sharedUser.getStarYN().equals("N")) {
                                ((ChatClass) ChatUI.getPendingMessages(ChatUI.this).get(index)).setStarYN("N");
                            } else {
                                ((ChatClass) ChatUI.getPendingMessages(ChatUI.this).get(index)).setStarYN("Y");
                            }
                        }
                        ChatUI.getChatAdapter(ChatUI.this).refresh();
                    }
                }
                ChatUI.stopRecordingTask(ChatUI.this);
            }
        });

        bottomLayout2.setOnClickListener(new DeleteClickListener(this));

        actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUI.stopRecordingTask(ChatUI.this);
            }
        });

        // Without a stored email address, the transcript option is hidden and gets no listener.
        if (UserSession.getEmail() != null && !UserSession.getEmail().isEmpty()) {
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ChatUI.getChatMessages(ChatUI.this) == null) {
                        SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                    }
                    if (ChatUI.getChatMessages(ChatUI.this).size() == 0) {
                        SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                    } else {
                        String subject = "Chat in " + getTitle() + " Sandes - Message Transcript";

                        // A copy of the selection is handed to the mail task, so later changes to
                        // the selection do not change the messages being sent.
                        new MailSendTask(ChatUI.this, subject, new ArrayList<>(ChatUI.getChatMessages(ChatUI.this)), null)
                                .execute("");
                    }
                    ChatUI.stopRecordingTask(ChatUI.this);
                }
            });
        } else {
            emailButton.setVisibility(View.GONE);
        }

        callContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ChatUI.getChatMessages(ChatUI.this) == null) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                }
                if (ChatUI.getChatMessages(ChatUI.this).size() == 0) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                } else {
                    // Only the first selected message is offered to DigiLocker, even when more
                    // than one is selected.
                    ChatClass chatClass = (ChatClass) ChatUI.getChatMessages(ChatUI.this).get(0);
                    String msgxxx = chatClass.getMessage();
                    MessageWrapper chat = new MessageWrapper(msgxxx);

                    String filepath = (chatClass.getAttachmentPath() != null) ? chatClass.getAttachmentPath() : "";
                    // The file name is the text after the last slash. A missing attachment path
                    // becomes "" and gives an empty name and a File for "".
                    String filename = (filepath != null) ? filepath.substring(filepath.lastIndexOf('/') + 1) : filepath;
                    File filename1 = new File(filepath);

                    // An empty stored access token means DigiLocker has not been linked. The user
                    // is sent through the browser authorization first, and only a linked account
                    // goes straight to the upload screen.
                    if (PreferenceStore.getValue(getApplicationContext(), "DIGILOCKER_ACCESS_TOKEN").isEmpty()) {

                        AlertDialog mDialog = new AlertDialog.Builder(new ContextThemeWrapper(ChatUI.this, R.style.myDialog))
                                .setTitle("Link DigiLocker")
                                .setMessage("Your DigiLocker account need to be linked to Sandes. Do you want to continue?")
                                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // The sign bit is masked off so the state string is never
                                        // negative. For example, a raw long of -5 becomes
                                        // 9223372036854775803. The value is saved before the
                                        // browser opens so the redirect's state can be compared
                                        // with it.
                                        String state = "" + (new SecureRandom().nextLong() & Long.MAX_VALUE);
                                        PreferenceStore2.putString("DIGILOCKER_REQUEST_STATE", state, GIMApplication.getAppContext());
                                        // The absolute path of the selected attachment is kept in
                                        // preferences so the upload can resume once the DigiLocker
                                        // authorization returns to the app.
                                        PreferenceStore2.putString("DIGILOCKER_FILE_NAME_TEMP", filename1.getAbsolutePath(), GIMApplication.getAppContext());
                                        String authUrl = PreferenceStore.getValue(getApplicationContext(), "digilocker-authorize-url") + "?response_type=code&client_id=" + PreferenceStore.getValue(getApplicationContext(), "DIGILOCKER_CLIENT_ID") + "&redirect_uri=" + PreferenceStore.getValue(getApplicationContext(), "digilocker-redirect-uri") + "&state=" + state;

                                        ChatUI.stopRecordingTask(ChatUI.this);
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(authUrl));
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        ChatUI.stopRecordingTask(ChatUI.this);
                                    }
                                })
                                .create();

                        // Touching outside the dialog does not close it, so the user must pick
                        // Continue or No.
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    } else {
                        Intent intent = new Intent(ChatUI.this, DigilockerAuthActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("FOR_UPLOAD", "Y");
                        extras.putString("FILE_PATH", filename1.getAbsolutePath());
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
                ChatUI.stopRecordingTask(ChatUI.this);

            }
        });
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray list = new JSONArray();
                if (ChatUI.getChatMessages(ChatUI.this) == null) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                }
                if (ChatUI.getChatMessages(ChatUI.this).size() == 0) {
                    SKToast.showToast(getApplicationContext(), getString(R.string.no_item));
                } else {
                    Gson serializer = new Gson();
                    for (int i = 0; i < ChatUI.getChatMessages(ChatUI.this).size(); i++) {
                        JSONObject jsonObject = new JSONObject(serializer.fromJson(serializer.toJsonTree(ChatUI.getChatMessages(ChatUI.this).get(i)), Map.class));
                        list.put(jsonObject);
                    }
                }

                // The share screen opens even when nothing is selected, and then receives "[]".
                Intent intent = new Intent(GIMApplication.getAppContext(), ShareActivity.class);
                Bundle extras = new Bundle();
                extras.putString("DATA_JSON_ARRAY", list.toString());
                extras.putString("IS_FORWARD", "YES");
                intent.putExtras(extras);
                // NEW_TASK goes with an intent built from the application context instead of this
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                ChatUI.stopRecordingTask(ChatUI.this);
            }
        });
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message info opens only when exactly one message is selected. Otherwise the tap
                // just ends the action.
                if (ChatUI.getChatMessages(ChatUI.this).size() == 1) {
                    ChatClass chatClass = (ChatClass) ChatUI.getChatMessages(ChatUI.this).get(0);
                    Intent intent = new Intent(ChatUI.this, GroupReceiptActivity.class);
                    intent.putExtra("DATA", ChatUI.getStatus(ChatUI.this));
                    intent.putExtra("STANZA", chatClass.getStanzaId());
                    startActivity(intent);
                }
                ChatUI.stopRecordingTask(ChatUI.this);
            }
        });
        bottomBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadLayout.setVisibility(View.VISIBLE);
                // A normal reply sets isSending and clears hasPendingMedia. A private reply below
                // sets the opposite pair, and close clears both, so at most one is true.
                isSending = true;
                hasPendingMedia = false;
                if (ChatUI.getChatMessages(ChatUI.this).size() == 1) {
                    ChatClass chatClass = (ChatClass) ChatUI.getChatMessages(ChatUI.this).get(0);
                    String msgxxx = chatClass.getMessage();
                    MessageWrapper chat = new MessageWrapper(chatClass.getMessage());
                    String content;
                    if (chat.getContentType() == MessageWrapper.ContentType.MEDIA) {
                        footerText.setVisibility(View.GONE);
                        // Only attachments whose file type name starts with "IMAGE" get a
                        // thumbnail preview. Other media show a placeholder line.
                        if (MessageTypeHelper.getFileType(chatClass.getAttachmentPath(), true).toString().startsWith("IMAGE")) {
                            Uri uri = Uri.fromFile(new File(chatClass.getAttachmentPath()));
                            if (uri != null) {
                                actionIcon.setVisibility(View.VISIBLE);
                                GlideUrl glideUrl = new GlideUrl(uri.toString(), new LazyHeaders.Builder()
                                        .addHeader("Authorization", "Bearer " + UserSession.getToken()).build());
                                com.bumptech.glide.Glide.with(getApplicationContext()).load(uri).into(actionIcon);

                            }
                        } else {
                            actionIcon.setVisibility(View.GONE);
                            footerText.setVisibility(View.VISIBLE);
                            footerText.setText("Reply to non-text message");
                        }
                    } else {
                        footerText.setVisibility(View.VISIBLE);
                        actionIcon.setVisibility(View.GONE);
                        // Texts under 100 characters are shown whole. Longer ones keep 95
                        // characters plus "..", so a 100-character message shows as 97.
                        content = (chat.getMessage().length() < 100) ? chat.getMessage() : chat.getMessage().substring(0, 95) + "..";
                        // The flags overload of Html.fromHtml exists only from API 24. Older
                        // versions use the single-argument form. Newlines become <br> so they
                        // survive HTML rendering.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            footerText.setText(Html.fromHtml(content.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            footerText.setText(Html.fromHtml(content.replace("\n", "<br>")));
                        }
                    }
                    String user = ChatUI.getChatAdapter(ChatUI.this).resolveName(chatClass.getAuthorJid()) + ", " + ChatUI.getChatAdapter(ChatUI.this).resolveDesignation(chatClass.getAuthorJid());
                    // The author is labelled "You" when the author's user name matches the
                    // signed-in user, ignoring case.
                    user = (chatClass.getAuthorUserName().equalsIgnoreCase(UserSession.getUserName())) ? "You" : user;

                    headerText.setText(user);

                }
            }
        });

        formatBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadLayout.setVisibility(View.VISIBLE);
                hasPendingMedia = true;
                isSending = false;
                if (ChatUI.getChatMessages(ChatUI.this).size() == 1) {
                    ChatClass chatClass = (ChatClass) ChatUI.getChatMessages(ChatUI.this).get(0);
                    String msgxxx = chatClass.getMessage();
                    MessageWrapper chat = new MessageWrapper(chatClass.getMessage());
                    String content = chat.getListAuthor();
                    if (chat.getContentType() == MessageWrapper.ContentType.MEDIA) {
                        footerText.setVisibility(View.GONE);
                        if (MessageTypeHelper.getFileType(chatClass.getAttachmentPath(), true).toString().startsWith("IMAGE")) {
                            Uri uri = Uri.fromFile(new File(chatClass.getAttachmentPath()));
                            if (uri != null) {
                                actionIcon.setVisibility(View.VISIBLE);
                                GlideUrl glideUrl = new GlideUrl(uri.toString(), new LazyHeaders.Builder()
                                        .addHeader("Authorization", "Bearer " + UserSession.getToken()).build());
                                com.bumptech.glide.Glide.with(getApplicationContext()).load(uri).into(actionIcon);

                            }
                        }
                    } else {

                        footerText.setVisibility(View.VISIBLE);
                        actionIcon.setVisibility(View.GONE);
                        content = (chat.getMessage().length() < 100) ? chat.getMessage() : chat.getMessage().substring(0, 95) + "..";
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            footerText.setText(Html.fromHtml(content.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            footerText.setText(Html.fromHtml(content.replace("\n", "<br>")));
                        }
                        String user = ChatUI.getChatAdapter(ChatUI.this).resolveName(chatClass.getAuthorJid()) + ", " + ChatUI.getChatAdapter(ChatUI.this).resolveDesignation(chatClass.getAuthorJid());
                        user = (chatClass.getAuthorUserName().equalsIgnoreCase(UserSession.getUserName())) ? "You" : user;

                        // The "(Private)" suffix marks the preview as a private reply to the
                        // author. For media messages, the header is not set here.
                        headerText.setText(user + " (Private)");
                    }

                }
            }
        });
    }
}
