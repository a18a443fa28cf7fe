package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.core.AuthPromptHelper;
import app.core.AppLogger;
import app.core.FileInfoBuilder;
import app.core.FileOpener;
import com.google.gson.Gson;
import app.core.MediaTypes2;
import app.core.MessageStore2;
import app.core.PermissionHelper;
import app.core.PreferenceStore2;
import app.core.SandesHomeActivity;
import in.nic.gimkerala.Activities.Preview;
import in.nic.gimkerala.Activities.PreviewFiles;
import in.nic.gimkerala.Activities.PreviewImageList;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.Constants.Define;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatUI extends SandesHomeActivity implements AuthPromptHelper.AuthCallback, Animation.AnimationListener
{
    //region Variable
    public  static int                  CHAT_MESSAGE_LOAD_LIMIT = 50;
    public  List<ChatClass>             chatMessages;
    public  String                      chatWithJid;
    public  LinearLayout                messageTextBoxLayout;
    public  ChatType                    chatType;

    public  RecyclerView                rvMessageList;
    public  EditText                    etMessageInput;

    public  boolean                     isGroupChat			    = false;
    public  long                        mediaSize                           = 0L;

    public  Handler                     handler;
    public  View                        mediaLayout;
    public  View                        messageLayout;
    public  TextView                    messageTextBox;
    public  ImageView                   mediaAttachment;
    public  ImageView                   callView;
    public  String                      broadcastList;
    public  boolean                     isListChat;
    public  boolean                     isHighlight             = false;

    //endregion

    public enum ChatType {
        GROUP,
        LIST,
        ONE_TO_ONE,
        BROADCAST
    }

    public final void hideKeyboard(final Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        // With nothing focused, a fresh View stands in so getWindowToken is not called on null.
        View currentFocus = activity.getCurrentFocus();
        inputMethodManager.hideSoftInputFromWindow(
             (currentFocus == null ? new View(activity) : currentFocus).getWindowToken(), 0);
    }

    public final boolean requestPermission(String permission, int permissionCode) {
        // Below Android 6.0 permissions are granted at install, so there is nothing to request.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (shouldShowRequestPermissionRationale(permission)) {
                requestPermissions(new String[]{permission}, permissionCode);
            } else {
                requestPermissions(new String[]{permission}, permissionCode);
            }
            // False means a request was started; the grant arrives later in the permission
            // callback, not here.
            return false;
        }
    }

    public  BottomSheetDialog           bottomSheet;
    public  boolean						hasAttachment			= false;
    public  String						attachmentPath			= null;
    public  String						attachmentDescription;
    public  boolean						actionModeOn			= false;
    public  boolean						isTextSending			= false;
    public  boolean                     isAttachmentBoxOn 	    = false;
    public  boolean                     hasMedia                = false;
    public  LinearLayout                audioControls           = null;

    public void sendMessage() {
        final String message;
        // With an attachment the staged description is sent instead of the typed text, and the
        // input box is left untouched.
        if (hasAttachment) {
            message             = attachmentDescription;
            hasAttachment       = false;
        }
        else
        {
            message		= etMessageInput.getText().toString();
            etMessageInput.setText("");
        }
        // Clears the saved draft so restoreTypedMessage will not bring back text that has already
        // been sent.
        PreferenceStore2.putString("LAST_TYPED_MESSAGE", "", GIMApplication.getContext());

        Handler handler		= new Handler();
        // The message is captured before the input is cleared, so the posted task sends the right
        // text even though the box is already empty.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String	jidsArray[]		= getStatus(ChatUI.this).split(",");
                // -1 means no schedule; only broadcasts get a looked-up timestamp and their own
                // recipient list.
                long	schedule		= -1;

                if (chatType        ==      ChatType.BROADCAST) {
                    schedule        = lookupTimestamp(ChatUI.this, message, getStatus(ChatUI.this));
                    jidsArray       = getUserJid(ChatUI.this).split(",");
                }

                for(String jid : jidsArray) {
                    // Blank entries from the comma split, as in "a,,b", are skipped and the rest
                    // are trimmed before sending.
                    if (jid != null && !jid.trim().isEmpty()) {
                        sendMessageAt(ChatUI.this, message, jid.trim(), schedule);
                    }
                }

                isAttachmentBoxOn	= false;
                isTextSending	    = false;
                // Composer state is reset only after every recipient has been sent to.
                resetComposer();
            }
        });
    }

    //region Attachment Options Window
    public void showAttachmentOptions() {
        View bottomSheetView = getLayoutInflater().inflate(R.layout.modal_bottomsheet, null);
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(bottomSheetView);
        bottomSheet.setCanceledOnTouchOutside(true);
        bottomSheet.setCancelable(true);

        LinearLayout cameraButton = (LinearLayout) bottomSheetView.findViewById(R.id.camera);
        cameraButton.setClickable(true);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (matchesEntry(ChatUI.this, "android.permission.CAMERA", 9)) {
                    applyShareType(ChatUI.this, Define.SHARETYPE.CAM);
                }
            }
        });

        LinearLayout attachFileButton = (LinearLayout) bottomSheetView.findViewById(R.id.file);
        attachFileButton.setClickable(true);
        attachFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyShareType(ChatUI.this, Define.SHARETYPE.DOC);
            }
        });

        LinearLayout attachmentsButton = (LinearLayout) bottomSheetView.findViewById(R.id.gallery);
        attachmentsButton.setClickable(true);
        attachmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyShareType(ChatUI.this, Define.SHARETYPE.IMAGE);
            }
        });

        LinearLayout audioButton = (LinearLayout) bottomSheetView.findViewById(R.id.record_audio);
        audioButton.setClickable(true);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (bottomSheet != null) {
                        bottomSheet.hide();
                    }
                } catch (Exception e) {
                    AppLogger.logError(e.getMessage(), e);
                }

                if (matchesEntry(ChatUI.this, "android.permission.RECORD_AUDIO", 10)) {
                    setAudioControlsVisible(true);
                }
            }
        });

        audioControls = (LinearLayout) findViewById(R.id.view_audio_controls);
        audioControls.setClickable(true);
        audioControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getVisibility() != View.VISIBLE) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        });

        // ******* AudioControls Close
        findViewById(R.id.CloseaudioControls).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the recorder also drops any staged media, so a later send carries no
                // attachment.
                audioControls.setVisibility(View.GONE);
                triggerPlaybackStop(ChatUI.this);
                hasMedia        = false;
                attachmentPath  = null;
            }
        });

        LinearLayout shareLocationButton = (LinearLayout) bottomSheetView.findViewById(R.id.contact_share);
        shareLocationButton.setClickable(true);
        shareLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyShareType(ChatUI.this, Define.SHARETYPE.CONTACT);
            }
        });
    }
    //endregion

    public final void restoreTypedMessage() {
        try {
            Map map;
            String messageJson      = PreferenceStore2.getString("LAST_TYPED_MESSAGE", "", GIMApplication.getContext());

            if (messageJson != null && !messageJson.isEmpty()) {
                Gson fileTransferSerializer = new Gson();
                map             = fileTransferSerializer.fromJson(messageJson, Map.class);

                // The draft is restored only when it was saved for this same chat.
                if (chatWithJid.equals(map.get("JID"))) {
                    etMessageInput.setText((CharSequence) map.get("MSG"));
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }

        // Cleared on every path, including a parse failure, so a draft is offered at most once.
        PreferenceStore2.putString("LAST_TYPED_MESSAGE", "", GIMApplication.getContext());
    }

    public final void adjustMessageListMargin() {
        final LinearLayout mainContainer = (LinearLayout) findViewById(R.id.linear_bottom_content);

        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int measuredHeight = mainContainer.getMeasuredHeight();
                // Early layout passes can report a height of 0; the listener waits for a real
                // height and then removes itself so it runs once.
                if(measuredHeight > 0) {
                    mainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    ViewGroup.MarginLayoutParams params	= (ViewGroup.MarginLayoutParams) rvMessageList.getLayoutParams();
                    // The bottom margin equals the composer's height so the newest messages are
                    // not hidden behind it.
                    params.setMargins(params.leftMargin,params.topMargin,params.rightMargin, measuredHeight);
                    rvMessageList.setLayoutParams(params);
                }

            }
        } );
    }

    public void setAudioControlsVisible(boolean visible) {

        // Both checks must return 0 before the recorder views are set up; otherwise the user is
        // only shown a toast.
        if (PermissionHelper.checkPermission(this,"android.permission.RECORD_AUDIO") == 0 &&
            PermissionHelper.checkPermission(this,"android.permission.READ_EXTERNAL_STORAGE") == 0) {
            initRecorderViews();
            if (visible) {
                findViewById(R.id.view_audio_controls).setVisibility(View.VISIBLE);
            }
            else  {
                findViewById(R.id.view_audio_controls).setVisibility(View.GONE);
            }
        }
        else {
            SKToast.showToast(getApplicationContext(),"Please provide permissions to read/write and audio record",SKToast.POSITION.CENTRE);
        }
    }

    @Override
    public boolean onActionItemClicked(AuthPromptHelper mode, MenuItem item) {
        // Returning false leaves the menu item unconsumed.
        actionModeOn	= false;
        return false;
    }

    //region Showing Bottom Container
    public LinearLayout	bottomContainer;
    public LinearLayout	messageContainer;
    public final void showBottomContainer(boolean forShow) {
        // Runs only when the container is hidden, so the layout listener is added once per show
        // and not on each call.
        if (bottomContainer.getVisibility()	!= View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
            messageContainer.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rvMessageList.getLayoutParams();
            adjustMessageListMargin();
        }
    }
    //endregion

    //region Forward And Reply Messages
    public     Dialog                   mpopupDialog;

    public void showForwardOrReplyPopup(ChatClass cc) {
        if (cc != null) {
            MessageWrapper mw	= new MessageWrapper(cc.getMessage());

            // Only forwards or replies that carry the original message or its metadata get a
            // popup.
            if ((mw.getResponseType() == MessageWrapper.WrapperType.FORWARD || mw.getResponseType() == MessageWrapper.WrapperType.REPLY) &&
                (mw.isHasOriginalMessage() || mw.isHasOriginalMessageMetaData())) {
                // The dialog is created before showOriginalMessagePopup so that call has a dialog
                // to fill; it is shown only afterwards.
                mpopupDialog = new Dialog(this);
                showOriginalMessagePopup(mw);
                mpopupDialog.show();
            }
        }
    }
    //endregion

    public final void scrollToMessage(String stanzaId) {
        long searchId =  new MessageStore2(this.getApplication()).getIdByStanzaId(stanzaId, true);

        // A non-positive id means the stanza is not in the store, so nothing is loaded or
        // scrolled.
        if (searchId > 0) {
            // Target is older than the oldest loaded message: load the missing ones and go to the top
            if (chatMessages.size() > 0 && searchId < chatMessages.get(0).getId()) {
                try {
                    // Loads messages between the target id and the oldest loaded timestamp, at
                    // most CHAT_MESSAGE_LOAD_LIMIT of them.
                    List<ChatClass> list        = new MessageStore2(getApplicationContext()).loadMessages(chatWithJid, CHAT_MESSAGE_LOAD_LIMIT,
                                                  chatMessages.get(0).getDatetimeInMillis(), searchId);
                    // Walks the page from its last entry to its first, so each upsert lands in
                    // order ahead of the messages already shown.
                    for(int i = list.size() - 1; i >= 0; i--) {
                        upsertMessage(list.get(i), false, false);
                    }
                } catch (Exception e) {
                    AppLogger.logError(e.getMessage(), e);
                }
                rvMessageList.rsUCqoMF9i(0);
            }
            else {
                for(int i = chatMessages.size() - 1; i > 0; i--) {
                    if (chatMessages.get(i).getId() == searchId) {
                        rvMessageList.rsUCqoMF9i(i);

                        final int index = i;
                        // The 200 ms delay lets the list lay out after the scroll, so the row view
                        // exists before it is highlighted.
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                View view = rvMessageList.getLayoutManager().synchronized__2(index);
                                highlightMessageView(ChatUI.this, view);
                            }
                        }, 200);

                        // Stops at the first match, so only one row is scrolled to and
                        // highlighted.
                        return;
                    }
                }
            }
        }
    }

    public final void showAttachmentPreview(final String _mediaFilePath, int mediaType, ArrayList<String> uriList) {
        String 		description	= "";
        boolean		isMultiple	= false;

        mediaLayout.setVisibility(View.VISIBLE);
        hasMedia	= true;
        messageLayout.setVisibility(View.VISIBLE);
        String fName = "";

        if (_mediaFilePath != null) {
            // Takes the part after the last '/', e.g. "/sdcard/a/report.pdf" gives "report.pdf"; a
            // path without '/' is used whole.
            fName	= _mediaFilePath.substring(_mediaFilePath.lastIndexOf('/') + 1);
        }

        File imgFile = null;
        if (_mediaFilePath != null) {
            imgFile = new  File(_mediaFilePath);
        }

        if(imgFile != null) {
            // A missing file resets the composer, but the code below still runs with the same
            // arguments.
            if(!imgFile.exists()) {
                Toast.makeText(GIMApplication.getContext(), "The file not exists! ", Toast.LENGTH_SHORT).show();
                resetComposer();
            }
            else {
                if(_mediaFilePath != null) {
                    // The size is added only when mediaSize is above 0, e.g. "report.pdf
                    // (<formatted size>) "; with 0 the caption is just the name.
                    description	    = fName + (mediaSize > 0? " (" + FileInfoBuilder.formatSize(mediaSize) + ") ": "");
                    messageTextBox.setText(description);

                    mediaLayout.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            File file	= new File(_mediaFilePath);
                            if (file.exists()) {
                                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                                    try {
                                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                        m.invoke(null);
                                    } catch(Exception e){
                                        AppLogger.logError(e.getMessage(), e);
                                    }
                                }
                                FileOpener.openFile(file);
                            }
                            else {
                                Toast.makeText(GIMApplication.getContext(), "The file not exists! ", Toast.LENGTH_SHORT).show();
                                resetComposer();
                            }
                        }
                    });
                }
            }
        }

        String[] jidsArray		= chatWithJid.split(",");
        String   toJid		    = null;

        if (chatType       == ChatType.BROADCAST) {
            jidsArray	    = broadcastList.split(",");
        }

        // After the loop toJid holds the last non-blank entry, or null when every entry is blank.
        for(String jid : jidsArray) {
            if (jid != null && !jid.trim().isEmpty()) {
                toJid	= jid.trim();
            }
        }

        Intent mediaIntent;

        if (uriList != null) {
            // An empty list ends here with a toast; a null list falls through to the single-file
            // preview below.
            if (uriList.size() == 0) {
                Toast.makeText(GIMApplication.getContext(), "Files not supported ", Toast.LENGTH_SHORT).show();
                resetComposer();
                return;
            }

            // isMultiple ends true only when every path has a supported MIME type; the first
            // unsupported one sends the whole list to the file preview.
            for(String path : uriList) {
                String mimeType  =   MediaTypes2.getMimeType(path);
                if (!MediaTypes2.isSupported(mimeType)) {
                        isMultiple           = false;
                        break;
                }
                else {
                        isMultiple           = true;
                }
            }

            if (isMultiple) {
                mediaIntent     = new Intent(this, PreviewImageList.class);
                mediaIntent.putExtra("image", true);
            }
            else {
                    mediaIntent     = new Intent(this, PreviewFiles.class);
            }

            mediaIntent.putStringArrayListExtra("uriList", uriList);
            mediaIntent.putExtra("chatWithJid", chatWithJid);
            mediaIntent.putExtra("tojid", toJid);
            mediaIntent.putExtra("hasStagedMedia", hasMedia);
            mediaIntent.putExtra("isListMessage", isListChat);
            mediaIntent.putExtra("isListMessage", isListChat);
            mediaIntent.putExtra("isListMessage", isListChat);
            mediaIntent.putExtra("isGroupMessage", isGroupChat);
            mediaIntent.putExtra("hasStagedMedia", hasMedia);
            // Request code 6000 marks the list preview; 5000 below marks the single image preview,
            // so results can be told apart.
            startActivityForResult(mediaIntent, 6000);
            // List previews return here, so the icon logic below applies only to a single path.
            return ;
        }

        int resourceId                  = R.drawable.gim_documents;
        if (_mediaFilePath != null) {
                // Extensions are matched case-insensitively, so "PHOTO.JPG" counts as an image.
                if (_mediaFilePath.toLowerCase().endsWith(".jpg") || _mediaFilePath.toLowerCase().endsWith(".jpeg") ||
                _mediaFilePath.toLowerCase().endsWith(".png") || _mediaFilePath.toLowerCase().endsWith(".gif")) {
                // Images hide the type icon and open the full preview activity at once.
                mediaAttachment.setVisibility(View.GONE);
                Uri photoUri = Uri.fromFile(new File(_mediaFilePath));
                new StringBuilder().append("filepath ").append(_mediaFilePath);
                if (photoUri != null) {
                    mediaIntent     = new Intent(this, Preview.class);
                    mediaIntent.putStringArrayListExtra("uriList", uriList);
                    mediaIntent.putExtra("chatWithJid", chatWithJid);
                    mediaIntent.putExtra("imageUri", _mediaFilePath);
                    mediaIntent.putExtra("tojid", toJid);
                    mediaIntent.putExtra("hasStagedMedia", hasMedia);
                    mediaIntent.putExtra("isListMessage", isListChat);
                    mediaIntent.putExtra("isListMessage", isListChat);
                    mediaIntent.putExtra("isListMessage", isListChat);
                    mediaIntent.putExtra("isGroupMessage", isGroupChat);
                    mediaIntent.putExtra("hasStagedMedia", hasMedia);
                    startActivityForResult(mediaIntent, 5000);
                }
                mediaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        File file	= new File(_mediaFilePath);
                        if (file.exists()) {
                            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                                try {
                                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                    m.invoke(null);
                                } catch(Exception e){
                                    AppLogger.logError(e.getMessage(), e);
                                }
                            }
                            FileOpener.openFile(file);
                        }
                        else {
                            Toast.makeText(GIMApplication.getContext(), "The file not exists! ", Toast.LENGTH_SHORT).show();
                            resetComposer();
                        }
                    }
                });
            }
            else if (_mediaFilePath.toLowerCase().endsWith(".doc") || _mediaFilePath.toLowerCase().endsWith(".docx")) {
                mediaAttachment.setVisibility(View.VISIBLE);
                callView.setVisibility(View.GONE);
                resourceId         = R.drawable.gim_words;
                mediaAttachment.setImageResource(resourceId);
            }
            else if (_mediaFilePath.toLowerCase().endsWith(".pdf")) {
                mediaAttachment.setVisibility(View.VISIBLE);
                callView.setVisibility(View.GONE);
                resourceId         = R.drawable.gim_pdfs;
                mediaAttachment.setImageResource(resourceId);
            }
            else if (_mediaFilePath.toLowerCase().endsWith(".xls") || _mediaFilePath.toLowerCase().endsWith(".xlsx")) {
                mediaAttachment.setVisibility(View.VISIBLE);
                callView.setVisibility(View.GONE);
                resourceId         = R.drawable.gim_excels;
                mediaAttachment.setImageResource(resourceId);
            }
            else if (_mediaFilePath.toLowerCase().endsWith(".ppt") || _mediaFilePath.toLowerCase().endsWith(".pptx")) {
                mediaAttachment.setVisibility(View.VISIBLE);
                callView.setVisibility(View.GONE);
                resourceId         = R.drawable.gim_powerpoints;
                mediaAttachment.setImageResource(resourceId);
            }
            else if ((_mediaFilePath.toLowerCase().endsWith(".mkv")) ||
                    _mediaFilePath.toLowerCase().endsWith(".avi") ||
                    _mediaFilePath.toLowerCase().endsWith(".mov") || _mediaFilePath.toLowerCase().endsWith(".mp4") ||
                    _mediaFilePath.toLowerCase().endsWith(".m4v") || _mediaFilePath.toLowerCase().endsWith(".mpeg") ||
                    _mediaFilePath.toLowerCase().endsWith(".mpg"))
            {
                mediaAttachment.setVisibility(View.VISIBLE);
                callView.setVisibility(View.GONE);

                resourceId          = R.drawable.gim_videos;
                mediaAttachment.setImageResource(resourceId);
            }
            else {
                mediaAttachment.setVisibility(View.VISIBLE);
                callView.setVisibility(View.GONE);
                mediaAttachment.setImageResource(resourceId);
            }
        }
        else {
            mediaAttachment.setVisibility(View.VISIBLE);
            callView.setVisibility(View.GONE);
            mediaAttachment.setImageResource(resourceId);
        }
    }

    public final String getFileName(Uri uri) {
        String result 		    = null;
        ContentResolver cr	    = getApplicationContext().getContentResolver();
        Cursor metaCursor	    = cr.query(uri, null, null, null, null);
        // Reads the display name from the first row of the query result; the cursor is closed
        // before returning.
        int nameIndex   	    = metaCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        metaCursor.moveToFirst();
        result                  = metaCursor.getString(nameIndex);
        metaCursor.close();

        return result;
    }

    public  void cancelAttachment(View v) {
        resetComposer();
    }

    public  void updateUnreadAlert() {
        MessageStore2 mdb               = new MessageStore2(getApplicationContext());
        Integer msgCnt                  = mdb.countUnreadMessages(chatWithJid);

        // Hidden first so a stale alert never stays up when the count drops.
        findViewById(R.id.alert).setVisibility(View.GONE);

        if ( msgCnt != null && msgCnt > 0)
        {
            // Only large backlogs raise the banner: 99 unread stays hidden, 150 shows "You have
            // 150 unread messages in this conversation".
            if ( msgCnt >= 100) {
                findViewById(R.id.alert).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.alert_message)).setText("You have "+msgCnt+" unread messages in this conversation");
            } else {
                findViewById(R.id.alert).setVisibility(View.GONE);
            }
        }
        findViewById(R.id.alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner only hides it; the messages stay unread.
                v.setVisibility(View.GONE);
            }
        });
    }
}
