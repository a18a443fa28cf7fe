package in.nic.gimkerala.Gim.XMPP.Protocols.Adapters;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import app.core.AuthPromptHelper;
import app.core.AppLogger;
import app.core.ContactLoader;
import app.core.E2eeStore;
import app.core.FeatureFlags;
import app.core.GroupKeyExchange;
import app.core.MessageTypeHelper;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import app.core.SandesHomeActivity;
import app.core.UserSession;
import in.nic.gimkerala.Activities.MainActivity;
import in.nic.gimkerala.Activities.ReportMessage;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.Constants.Define;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.R;

import java.io.File;
import java.util.List;

/**
 * Chat screen for one-to-one, group, list and broadcast chats. It builds the action-bar menu from
 * the chat type, contact state and current selection, and routes menu actions to calls, sharing,
 * favourites, mute, clear and group session reset.
 */
public class ChatUI extends SandesHomeActivity implements AuthPromptHelper.AuthCallback, Animation.AnimationListener {

    public com.google.android.material.bottomsheet.do_ bottomSheet;

    public RecyclerView messageList;
    public LinearLayout callContainer;

    // whether the share action is offered for the current selection
    public Boolean isMuted2 = false;
  
    public BroadcastReceiver broadcastReceiver;
    public ChatType chatType;
    public MediaPlayer mediaPlayer;
    public String contactJid;
    public RecyclerViewAdapter chatAdapter;
    public List<ChatClass> selectedMessages;
    public boolean listMode;
    public int authType = 1;
    public boolean contactLoaded = false;
    public boolean isFavorite = false;
    public boolean isMuted = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // LIST is matched here together with GROUP, so the LIST-only branch below is never
        // reached. List chats get the group menu, and in listMode the reset E2EE item is hidden.
        if (ChatType.GROUP.equals(chatType) || ChatType.LIST.equals(chatType)) {
            inflater.inflate(R.menu.menu_chat_group, menu);
            if (listMode) {
                menu.findItem(R.id.resetE2EE).setVisible(false);
            }
        } else if (ChatType.LIST.equals(chatType)) {
            inflater.inflate(R.menu.menu_chat_group, menu);
        } else if (ChatType.ONE_TO_ONE.equals(chatType)) {
            if (contactLoaded) {
                if (isFavorite) {
                    inflater.inflate(R.menu.menu_chat_unfav, menu);
                } else {
                    inflater.inflate(R.menu.menu_chat, menu);
                }
            } else {
                inflater.inflate(R.menu.menu_chat_not_in_contact, menu);
            }
        }

        // Not every inflated menu has a mute item, and BROADCAST inflates none of the menus above.
        // That is why each lookup is null-checked.
        if (chatType != ChatType.BROADCAST) {
            if (isMuted) {
                if (menu.findItem(R.id.mute) != null) {
                    menu.findItem(R.id.mute).setTitle("Un Mute");
                }
            } else {
                if (menu.findItem(R.id.mute) != null) {
                    menu.findItem(R.id.mute).setTitle("Mute Notification Sound");
                }
            }
        }
        try {
            // Call items are hidden for API-gateway and chatbot contacts, since those peers are
            // not call targets.
            if (contactJid != null && (contactJid.contains("@apigateway") || contactJid.contains("chatbot.example"))) {
                if (menu.findItem(R.id.vid_call) != null) {
                    menu.findItem(R.id.vid_call).setVisible(false);
                }
                if (menu.findItem(R.id.aud_call) != null) {
                    menu.findItem(R.id.aud_call).setVisible(false);
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e);
        }

        // Feature flags 8 and 10 gate audio and video calls separately. This applies after the
        // contact check, so a hidden item never comes back here.
        if (!FeatureFlags.isEnabled(8) && menu.findItem(R.id.aud_call) != null) {
            menu.findItem(R.id.aud_call).setVisible(false);
        }

        if (!FeatureFlags.isEnabled(10) && menu.findItem(R.id.vid_call) != null) {
            menu.findItem(R.id.vid_call).setVisible(false);
        }

        // Report is hidden by default. It only shows when exactly one message is selected, that
        // message was written by someone other than the current user, and its wrapper has a
        // non-empty fmt_tsig value.
        menu.findItem(R.id.report_message).setVisible(false);
        if (selectedMessages != null && selectedMessages.size() == 1) {
            MessageWrapper wrapper = new MessageWrapper(selectedMessages.get(0).getMessage());
            if (!selectedMessages.get(0).getAuthorUserName().equalsIgnoreCase(UserSession.getCurrentUserName())) {
                if (!wrapper.getFmt_tsig().isEmpty()){
                    menu.findItem(R.id.report_message).setVisible(true);
                }
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // The adapter is detached so the list no longer holds on to it after the activity is
        // destroyed.
        messageList.setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.report_message) {
            ChatClass chatClass = selectedMessages.get(0);
            Intent intent = new Intent(ChatUI.this, ReportMessage.class);
            intent.putExtra("STANZA", chatClass.getStanzaId());
            startActivity(intent);
        }

        // Sharing needs exactly one selected message with an attachment. The chooser only opens
        // for MEDIA content. Office files other than the listed extensions get no MIME type, and
        // the intent is still sent.
        if (item.getItemId() == R.id.share && selectedMessages.size() == 1) {
            ChatClass chatClass = selectedMessages.get(0);
            MessageWrapper wrapper = new MessageWrapper(chatClass.getMessage());
            Uri imageUri = Uri.fromFile(new File(chatClass.getAttachmentPath()));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            if (wrapper.getContentType() == MessageWrapper.ContentType.MEDIA) {
                if (MessageTypeHelper.detectMimeCategory(chatClass.getAttachmentPath(), true).toString().startsWith("IMAGE")) {
                    share.setType("image/*");
                } else if (MessageTypeHelper.detectMimeCategory(chatClass.getAttachmentPath(), true).toString().startsWith("VIDEO")) {
                    share.setType("video/*");
                } else if (MessageTypeHelper.detectMimeCategory(chatClass.getAttachmentPath(), true).toString().startsWith("AUDIO")) {
                    share.setType("audio/aac");
                } else if (MessageTypeHelper.detectMimeCategory(chatClass.getAttachmentPath(), true).toString().startsWith("PDF")) {
                    share.setType("application/pdf");
                } else if (MessageTypeHelper.detectMimeCategory(chatClass.getAttachmentPath(), true).toString().
                        startsWith("OFFICE")) {
                    // lastIndexOf returns -1 when the path has no dot, and substring(-1) would
                    // then throw. For "/x/report.docx" the ext is ".docx".
                    int i = chatClass.getAttachmentPath().lastIndexOf('.');
                    String ext = chatClass.getAttachmentPath().substring(i);
                    if (ext.equals(".doc") || ext.equals(".docx") || ext.equals(".ppt") || ext.equals(".pptx") ||
                            ext.equals(".xls") || ext.equals(".xlsx")) {
                        share.setType("application/msword");
                    }
                }
                startActivity(Intent.createChooser(share, "Share Attachment"));
            }
        }

        if (item.getItemId() == android.R.id.home) {
            // When authType is not 1, the main activity is brought back with CLEAR_TOP before the
            // default Up handling runs.
            if (authType != 1) {
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

            return super.onOptionsItemSelected(item);
        }

        // For group and list chats only the E2EE reset is handled. The call, favourite and menu
        // refresh handling below applies to the other chat types.
        if (ChatType.GROUP.equals(chatType) || ChatType.LIST.equals(chatType)) {
            if (item.getItemId() == R.id.resetE2EE) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Reset end-to-end encryption session?");
                builder.setMessage("This may help if anyone in this group is unable to decrypt your messages.");
                builder.setPositiveButton("RESET", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The reset first deletes this user's own group session and then notifies
                        // the group. Members then know to drop the old session instead of failing
                        // to decrypt new messages.
                        E2eeStore e2eeStore = new E2eeStore(GIMApplication.getInstance());
                        e2eeStore.deleteGroupSessionOfSelf(ChatUI.getStatus(ChatUI.this));
                        GroupKeyExchange.sendSessionResetNotice(ChatUI.getStatus(ChatUI.this));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {

            if (item.getItemId() == R.id.vid_call) {
                // The video call request code 12 and the audio call request code 11 must match the
                // branches in onRequestPermissionsResult. There the same permissions are checked
                // again instead of reading grantResults.
                if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    startVideoCall("line 522");
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
                }
            } else if (item.getItemId() == R.id.aud_call) {
                if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    startAudioCall("line 548");
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                }
            } else if (item.getItemId() == R.id.fav) {
                // Favourite and unfavourite are refused until the contact has been loaded.
                // Returning false leaves the menu unchanged.
                if (!contactLoaded) {
                    return false;
                }
                isFavorite = true;
                ContactLoader.markChatRead(getApplicationContext(), contactJid, isFavorite);
            } else if (item.getItemId() == R.id.unfav) {
                if (!contactLoaded) {
                    return false;
                }
                isFavorite = false;
                ContactLoader.markChatRead(getApplicationContext(), contactJid, isFavorite);
            }
            // The options menu is rebuilt so that the fav/unfav menu variant matches the new
            // isFavorite value.
            invalidateOptionsMenu();
        }

        if (item.getItemId() == R.id.mute) {
            // The title is flipped from the value before toggleMute changes isMuted.
            // onCreateOptionsMenu sets the same strings from the updated state.
            item.setTitle(isMuted ? "Mute Notification Sound" : "Un Mute");
            toggleMute(ChatType.GROUP.equals(chatType) || ChatType.LIST.equals(chatType));
        }
        if (item.getItemId() == R.id.clear) {
            showClearChatDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered on the Application context. It must have been registered on
        // that same context, or unregisterReceiver throws.
        this.getApplication().unregisterReceiver(broadcastReceiver);
        // No chat counts as open while this screen is not in the foreground.
        UserSession.setActiveJid("");
        if (bottomSheet != null) {
            bottomSheet.dismiss();
        }

        // chatAdapter is assumed to be set by the time the activity pauses.
        if (chatAdapter.mediaPlayer != null) {
            chatAdapter.mediaPlayer.pause();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // This runs on every menu preparation, so menu_share is inflated again each time the menu
        // is shown. The share item's visibility follows isMuted2 alone.
        inflater.inflate(R.menu.menu_share, menu);
        if (isMuted2) {
            if (menu.findItem(R.id.share) != null) {
                menu.findItem(R.id.share).setVisible(true);
            }
        } else {
            // Unlike the branch above there is no null check here, so menu_share must always
            // define R.id.share.
            menu.findItem(R.id.share).setVisible(false);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 12) {
            if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)

                    && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                startVideoCall("line 1178");
            } else {
                SKToast.show(getApplicationContext(), "Some required permissions are not granted.", SKToast.POSITION.CENTRE);
            }
            return;
        }

        if (requestCode == 11) {
            if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                startAudioCall("line 1193");
            } else {
                SKToast.show(getApplicationContext(), "Some required permissions are not granted.", SKToast.POSITION.CENTRE);
            }
            return;
        }


        if (requestCode == 9) {
            // Requests 9 and 10 each ask for a single permission, so exactly one granted result is
            // needed.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchShare(Define.SHARETYPE.CAM);
            } else {
                SKToast.show(getApplicationContext(), "Please provide permissions to access Camera", SKToast.POSITION.CENTRE);
            }
        }
        if (requestCode == 10) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioControlsVisible(true);
            } else {
                SKToast.show(getApplicationContext(), "Please provide permissions to record audio", SKToast.POSITION.CENTRE);
            }
        }
    }

    /**
     * The chat kind decides which menu is inflated and which actions are handled.
     */
    public enum ChatType{
        GROUP,LIST,ONE_TO_ONE,BROADCAST
    }
}
