/*
 * Previews a list of local media file paths handed in by the launching intent, lets the user add
 * images from the system picker or swap one for an edited copy, and then sends each path as a chat
 * message. onCreate reads the recipient, the message-kind flags and the path list, shows the first
 * path in a zoomable view and wires the buttons. Sending walks the adapter's items and gives the
 * chat box text as a caption only to the first one. sendMediaMessage stores a ChatClass row, then
 * either schedules an UploadTask for media or sends the stanza at once. Finished items are counted
 * in updateSendProgress, which closes the screen once the count reaches the size of pathList.
 */
package in.nic.gimkerala.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.nic.gimkerala.Crypto.natives.link;
import in.nic.gimkerala.EditImage.EditActivity;
import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.Gim.XMPP.Messages.ChatClass;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageType;
import in.nic.gimkerala.Gim.XMPP.Messages.MessageWrapper;
import in.nic.gimkerala.Gim.XMPP.Protocols.GIMXMPPConnection;
import in.nic.gimkerala.Gim.XMPP.Protocols.Gsoned.GIMXMPPFileTransferObject;
import in.nic.gimkerala.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.jxmpp.stringprep.XmppStringprepException;
import app.core.UploadTask;
import androidx.core.app.ActivityCompat;
import app.core.MessageTypeHelper;
import app.core.PreviewAdapter;
import app.core.CryptoUtils;
import com.google.gson.Gson;
import app.core.MediaFileUtils;
import app.core.FileInfoBuilder;
import androidx.core.content.ContextCompat;
import app.core.PreferenceStore;
import app.core.BaseActivity;
import app.core.UserSession;
import app.core.FmtKeyManager;
import app.core.AppLogger;
import app.core.ThumbnailEncoder;
import app.core.FmtTwoExtension;
import app.core.PreferenceStore2;
import app.core.MessageStore2;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class PreviewImageList extends BaseActivity {


    /**
     * Paths to send, in order. onCreate takes this list from the intent, the picker appends to it,
     * and the send button rebinds it to the adapter's items. Its size is the total shown and
     * checked by the progress dialog.
     */
    public ArrayList<String> pathList;
    public LinearLayout attachButton;
    public RecyclerView previewRecycler;
    public PreviewAdapter previewAdapter;
    public RecyclerView.LayoutManager layoutManager;

    public Bitmap bitmap;
    public Handler handler;
    public ProgressBar progressBar;
    /**
     * Path of the image now on screen. showPreview sets it, the editor receives it, and the editor
     * result uses it to find the pathList entry to replace.
     */
    public String filePath;
    public TextView editView;
    public Uri fileUri;
    public LinearLayout imageContainer;
    public ImageView backImage;
    public EditText chatBox;
    public LinearLayout sendButton;
    public ProgressDialog progressDialog;
    public PinchDoubleTapZoom mImageView;
    /**
     * Items finished so far in this send, whether sent, skipped or failed offline.
     * updateSendProgress compares it with pathList.size().
     */
    public int sentCount = 0;

    /**
     * Path of the newest resized copy of an edited image.
     */
    public String lastPath;
    public String toJid;
    /**
     * onCreate overwrites this default with the "isListMessage" extra, which defaults to false.
     */
    public boolean isListMessage = true;
    public boolean isGroupMessage = false;
    /**
     * When true, each path is sent as an uploaded media message. When false, only the caption is
     * sent as a text message.
     */
    public boolean hasStagedMedia = false;
    public String caption = "";
    public String currentPath = null;

    /**
     * Picks a power-free decode divisor: the smaller of the rounded height and width ratios, then
     * raised until the sampled pixel count is at most twice the requested area. Example: 4000x3000
     * requested as 1024x768 gives round(3000/768)=4 and round(4000/1024)=4, so 4. Then
     * 12,000,000/16 = 750,000 is below the cap of 1,572,864, so it returns 4.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSizeV = 1;
        int inSampleSizeH = 1;

        // The ratios are computed only when a side is over the request, so an image that already
        // fits starts at 1.
        if (height > reqHeight || width > reqWidth) {
            inSampleSizeV = Math.round((float)height /
                    (float)reqHeight);
            inSampleSizeH = Math.round((float)width /
                    (float)reqWidth);
            // Choose smallest risizing option
            inSampleSizeV = inSampleSizeV < inSampleSizeH ?
                    inSampleSizeV :
                    inSampleSizeH;
        }

        // Calculate the total pixels of the original and requested
        // resized bitmaps
        final float totalPixels = width * height;

        // Anything more than 2x the requester pixels we'll sample down
        // further
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Keep increasing the sample size until we're below the
        // total pixel cap
        while (totalPixels / (inSampleSizeV * inSampleSizeV) >
                totalReqPixelsCap) {
            inSampleSizeV++;
        }

        return inSampleSizeV;
    }

    /**
     * Writes a copy of the image at imagePath whose longer side is at most 1024 pixels, keeping
     * the aspect ratio and turning it upright from the EXIF orientation. The copy is a quality-100
     * JPEG at a new path from createOutputFilePath, and that new path is returned. The source file
     * is left as it is.
     */
    public static String resizeAndSaveImage(String imagePath) {
        String filePath = imagePath;
        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();


        // Bounds-only decode: only outWidth and outHeight are filled, and no pixels are loaded.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        float imgRatio = (float)actualWidth / (float)actualHeight;


        float maxHeight = 1024.0f;
        float maxWidth = 1024.0f;

        int newHeight = actualHeight;
        int newWidth = actualWidth;

        // Images that already fit within 1024x1024 keep their size. Example: a 3000x4000 portrait
        // has a ratio of 0.75, so the scale is 1024/4000 = 0.256, giving 768x1024.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            //If Height is greater
            if (imgRatio < 1) {
                imgRatio = maxHeight / actualHeight;
                newWidth = (int)(imgRatio * actualWidth);
                newHeight = (int)maxHeight;
            }
            //If Width is greater
            else if (imgRatio > 1) {
                imgRatio = maxWidth / actualWidth;
                newHeight = (int)(imgRatio * actualHeight);
                newWidth = (int)maxWidth;
            }
            //If Height==Width
            else {
                newHeight = (int)maxHeight;
                newWidth = (int)maxWidth;
            }
        }


        // For the 768x1024 target from a 3000x4000 source this yields 4, so the decode below
        // produces about 750x1000 pixels.
        options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);


        // Must be cleared, or the second decode would again return only bounds.
        options.inJustDecodeBounds = false;


        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16*1024];


        try {

            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {

        }
        try {

            scaledBitmap = Bitmap.createBitmap(newWidth, newHeight,
                    Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
        }

        // After the real decode, outWidth and outHeight hold the sampled size. For the example,
        // 768/750 and 1024/1000 both give a scale of 1.024.
        float ratioX = newWidth / (float)options.outWidth;
        float ratioY = newHeight / (float)options.outHeight;
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // The scale is applied around the centre of the target. The decoded bitmap is drawn
        // centred on that point, so after scaling it fills the whole target bitmap.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2,
                middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));


        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);

            // EXIF orientation 6, 3 and 8 mean rotations of 90, 180 and 270 degrees. Any other
            // value, including the default 0, leaves the identity matrix, so the bitmap is copied
            // unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    0);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
            }
            else if (orientation == 3) {
                matrix.postRotate(180);
            }
            else if (orientation == 8) {
                matrix.postRotate(270);
            }
            // A 90 or 270 degree rotation swaps the sides, so a 768x1024 bitmap becomes 1024x768.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.getWidth(),
                    scaledBitmap.getHeight(), matrix,
                    true);
        } catch (IOException e) {

        }

        FileOutputStream out = null;
        // Each call gives a new name built from the current time in milliseconds.
        String filename = createOutputFilePath();
        try {
            out = new FileOutputStream(filename);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {

        }finally {
            // The stream is closed only if opening it succeeded.
            if (out != null) {
                MessageStore2.closeOutputStream(out);
            }
        }

        return filename;

    }

    /**
     * Builds an output path under the app's private files directory in GIMS/Files, creating the
     * folders first. Example result: <filesDir>/GIMS/Files/<millis>.jpg.
     */
    public static String createOutputFilePath() {
        File f = new File(GIMApplication.getInstance()
                .getFilesDir(), "GIMS/Files");
        if (!f.exists()) {
            f.mkdirs();
        }
        String filePath = f.getAbsolutePath();
        return filePath + "/" + System.currentTimeMillis() + ".jpg";
    }
    /**
     * Opens the system picker to select one or more images.
     */
    public void openGallery() {
        // Request code 100 routes the result to the picker branch of onActivityResult.
        // EXTRA_ALLOW_MULTIPLE lets the result come back as ClipData.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 102 is the EditActivity result started by editView. The
        // "path" extra is resized into a new file and then shown.
        if (requestCode == 102 && resultCode == RESULT_OK) {

            if (data != null) {

                String path = data.getStringExtra("path");
                // Read before showPreview, because showPreview replaces filePath with the new
                // copy's path. Without this, the lookup below would search for the wrong entry.
                String edited = filePath;
                // The editor's output is resized again, into yet another new file.
                lastPath = PreviewImageList.resizeAndSaveImage(path);

                fileUri = Uri.fromFile(new File(lastPath));
                showPreview(fileUri);
                // The edited copy takes the place of the image handed to the editor, so it is the
                // one sent; a second edit starts from, and replaces, that same entry.
                for (int i = 0; i < pathList.size(); i++) {
                    if (pathList.get(i).equals(edited)) {
                        pathList.set(i, lastPath);
                        // The adapter is told which position changed, so its thumbnail can
                        // refresh.
                        previewAdapter.updateItem(i);
                    }
                }
            }

        }


        // A multiple selection arrives in ClipData and a single one in getData. Each URI is copied
        // to a local file and appended to pathList, and currentPath ends on the last copy.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data.getClipData() != null) {
                if (data.getClipData().getItemCount() > 0) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        String path =currentPath= MediaFileUtils.copyUriToFile(this,data.getClipData().getItemAt(i).getUri());
                        pathList.add(path);
                    }
                }
            } else {
                String path =currentPath= MediaFileUtils.copyUriToFile(this,data.getData());
                pathList.add(path);
            }
            // A new adapter is built over pathList so the strip shows the appended paths.
            layoutManager = new LinearLayoutManager(PreviewImageList.this, RecyclerView.HORIZONTAL, false);
            previewRecycler.setLayoutManager(layoutManager);
            previewAdapter = new PreviewAdapter(pathList);
            previewRecycler.setAdapter(previewAdapter);

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_image);
        progressDialog = new ProgressDialog(PreviewImageList.this);
        imageContainer = findViewById(R.id.imageview);
        attachButton = findViewById(R.id.sendAttachment);
        previewRecycler = findViewById(R.id.preview_recyclerview);
        editView = findViewById(R.id.editTextView);
        sendButton = findViewById(R.id.send);
        backImage = findViewById(R.id.back);
        progressBar = findViewById(R.id.progress);
        chatBox = findViewById(R.id.edittext_chatbox);
        getSupportActionBar().hide();


        // The zoomable view is created in code and placed inside the image container from the
        // layout.
        mImageView = new PinchDoubleTapZoom(GIMApplication.getInstance());
        imageContainer.addView(mImageView);

        View decorView = getWindow().getDecorView();
        // Hides the status bar and lays the content out full screen in immersive mode.
        int uuiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uuiOptions);

        getIntent().getExtras();
        pathList = new ArrayList();
        toJid = getIntent().getStringExtra("tojid");
        hasStagedMedia = getIntent().getBooleanExtra("hasStagedMedia", false);
        isListMessage = getIntent().getBooleanExtra("isListMessage", false);
        isGroupMessage = getIntent().getBooleanExtra("isGroupMessage", false);
        // This replaces the empty list made just above. The "uriList" extra must hold at least one
        // path, because get(0) below reads the first entry.
        pathList = (ArrayList) getIntent().getSerializableExtra("uriList");

        layoutManager = new LinearLayoutManager(PreviewImageList.this, RecyclerView.HORIZONTAL, false);
        previewRecycler.setLayoutManager(layoutManager);
        previewAdapter = new PreviewAdapter(pathList);
        previewRecycler.setAdapter(previewAdapter);

        String path = pathList.get(0);

        // A file Uri is used so that showPreview gets the plain file path back through getPath.
        fileUri = Uri.fromFile(new File(path));
        showPreview(fileUri);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        handler = new Handler();
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before any item is sent, so every updateSendProgress call
                // has a dialog to update.
                showSendProgress(PreviewImageList.this);
                // Sends whatever list the adapter holds at this moment, and the progress total
                // follows that same list.
                pathList = previewAdapter.items;
                for (int i = 0; i < pathList.size(); i++) {
                    // Only the first item carries the chat box text. For example, with three
                    // items, the text "hi" and no staged media, item 0 is sent as "hi" and items 1
                    // and 2 are only counted. sentCount then reaches 3 and the screen closes.
                    if (i == 0) {
                        caption = chatBox.getText().toString();
                    } else {
                        caption = "";
                    }
                    currentPath = pathList.get(i);
                    sendMediaMessageFrom(PreviewImageList.this,caption, toJid, currentPath);
                }
            }

        });
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor always gets the image now on screen, and its result comes back under
                // request code 102.
                Intent intent = new Intent(PreviewImageList.this, EditActivity.class);
                intent.putExtra("filepath", filePath);
                startActivityForResult(intent, 102);
            }
        });
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // When permission is already held, the picker opens at once. Otherwise this
                // listener only requests the permission, under code 100.
                int permissionCheck = ContextCompat.checkSelfPermission(PreviewImageList.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                            PreviewImageList.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            100);
                } else {
                    openGallery();
                }
            }
        });

    }
    public void showPreview(Uri uri){
        // filePath is updated before decoding, so it changes even when loading the bitmap fails.
        filePath = uri.getPath();
        try {
            // On IOException the previous image stays in the view.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            mImageView.setImageDrawable(bitmapDrawable);
        } catch (IOException e) {
        }
    }
    /**
     * Static entry point used by the send listener to show the progress dialog on the given
     * screen.
     */
    public static void showSendProgress(PreviewImageList a)
    {
        a.showProgressDialog();
    }
    /**
     * Static entry point that forwards one item to the given screen's sendMediaMessage.
     */
    public static void sendMediaMessageFrom(PreviewImageList a,String caption, String toJid, String path) {
        a.sendMediaMessage(caption,toJid,path);
    }
    /**
     * Builds, stores and sends one message for path. When hasStagedMedia is false and the caption
     * is blank, nothing is sent, and the item is still counted through updateSendProgress.
     */
    public final void sendMediaMessage(String caption, String toJid, String path) {
        String mediaDescription = caption.trim();
        if (mediaDescription.trim().isEmpty() && !hasStagedMedia) {
            updateSendProgress();
            return;
        }

        MessageWrapper messageWrapper = new MessageWrapper();
        messageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);

        // Media path: the wrapper carries the local file, the caption as its description, and a
        // small thumbnail and file size chosen by the detected type.
        if (hasStagedMedia) {
            messageWrapper.setContentType(MessageWrapper.ContentType.MEDIA);
            messageWrapper.setResponseType(MessageWrapper.WrapperType.ORIGINAL);
            messageWrapper.setLocalFile(path);

            // The type name is matched by prefix. A type outside image, video and PDF gets no
            // thumbnail and no file info, but is still sent.
            String type = MessageType.typeName(MessageTypeHelper.detectMessageType(path, true));
            messageWrapper.setMediaDescription(mediaDescription);
            Bitmap tnbitmap;
            if (type.startsWith("IMAGE_SENT")) {
                try {

                    tnbitmap = BitmapFactory.decodeFile(path);
                    // extractThumbnail scales and centre-crops to 32x32 before encoding. Any
                    // failure is only logged, and the message goes out without a thumbnail.
                    Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(tnbitmap, 32, 32);
                    String serialised_Ascii_85_printable_ThumbImage = ThumbnailEncoder.encodeBitmap(ThumbImage);
                    messageWrapper.setThumbNail(serialised_Ascii_85_printable_ThumbImage);
                    messageWrapper.setFileInfo(FileInfoBuilder.fromSize(new File(path).length()));
                } catch (Exception e) {
                    AppLogger.error(e.getMessage(), e);
                }
            } else if (type.startsWith("VIDEO_SENT")) {


                try {
                    // The video thumbnail starts from a MINI_KIND frame and is cropped to 40x40.
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);

                    tnbitmap = ThumbnailUtils.extractThumbnail(bitmap, 40, 40);
                    String serialised_Ascii_85_printable_tnbitmap = ThumbnailEncoder.encodeBitmap(tnbitmap);
                   messageWrapper.setThumbNail(serialised_Ascii_85_printable_tnbitmap);
                    messageWrapper.setFileInfo(FileInfoBuilder.fromSize(new File(path).length()));
                } catch (Exception e) {
                    AppLogger.error(e.getMessage(), e);
                }
            } else if (type.startsWith("PDF_SENT")) {
                try {

                    String serialised_Ascii_85_printable_tnbitmap = ThumbnailEncoder.encodePdf(new File(path));
                    messageWrapper.setThumbNail(serialised_Ascii_85_printable_tnbitmap);

                    messageWrapper.setFileInfo(FileInfoBuilder.fromSize((new File(path).length())));
                } catch (Exception e) {
                    AppLogger.error(e.getMessage(), e);
                }
            }

            // For media, the message body is the local path itself.
            messageWrapper.setMessage(path);
        }

        Message xMessage = null;
        ChatClass chatClass = new ChatClass();



        // Text path: an FmtKeyManager built from the message and description supplies the HMAC
        // key, signature and tid. The organisation key and its signature come from preferences,
        // and the depth is fixed at "0".
        if (!hasStagedMedia) {
            FmtKeyManager fmtKeyManager = new FmtKeyManager(messageWrapper.getMessage() + messageWrapper.getMediaDescription());
            messageWrapper.setFmt_hmac_key(fmtKeyManager.getKey());
            messageWrapper.setFmt_tsig(fmtKeyManager.getSignature());
            messageWrapper.setFmt_org_pub(PreferenceStore.getString(GIMApplication.getInstance(), "ORG_PUB_KEY"));
            messageWrapper.setFmt_org_pub_sig(PreferenceStore.getString(GIMApplication.getInstance(), "ORG_PUB_KEY_SIG"));
            messageWrapper.setFmt_depth("0");
            chatClass.setTid(fmtKeyManager.getHmac());

        }

        String whichMessage = "P";   //P-PEER ,L-LIST,G-GROUP
        String stanzaId = "";

        // Group wins over list when both flags are set. The stanza id is the kind letter followed
        // by a random UUID, for example "L" and then a UUID.
        if (isListMessage)
            whichMessage = "L";

        if (isGroupMessage)
            whichMessage = "G";

        stanzaId = whichMessage + UUID.randomUUID();

        String msgText = messageWrapper.getWrappedMessageToSend();

        try {
            // List messages are addressed to the JID stored under GIM_DEFAULT_BOT, with a fallback
            // from link and CryptoUtils. The wrapped text is rewrapped with the real recipient.
            // All other messages go straight to toJid.
            if (isListMessage) {
                String obfuscatedChatBot = PreferenceStore2.getValue("GIM_DEFAULT_BOT", CryptoUtils.decodeBase64ToUtf8(String.format(link.linkTo('T'))), getApplicationContext());
                xMessage = new Message(obfuscatedChatBot, messageWrapper.getWrappedListMessageToSend(msgText, toJid));

            } else {
                xMessage = new Message(toJid, msgText);
            }

        } catch (XmppStringprepException mbe) {
            AppLogger.error(mbe.getMessage(), mbe);
        }

        if (xMessage == null) {
            updateSendProgress();
            return;
        }


        chatClass.setBroadcastYND("N");
        xMessage.setStanzaId(stanzaId);
        // A delivery receipt is requested, and its id stored, only for non-list messages.
        if (!isListMessage) {
            chatClass.setDeliveryReceiptId(DeliveryReceiptRequest.addTo(xMessage));
        }


        chatClass.setMessage(msgText);
        chatClass.setStanzaId(stanzaId);
        chatClass.setIsGroup(isGroupMessage);
        chatClass.setList(isListMessage);
        chatClass.setMeReadYN("Y");
        chatClass.setSend(true);
        chatClass.setAuthorUserName(UserSession.getUserName());
        chatClass.setMessageTags(messageWrapper.getTags());
        chatClass.setSent_ackYN("E");
        String messageType;

        if (hasStagedMedia) {

            chatClass.setFileYN("U");
            chatClass.setMedia(true);
            chatClass.setAttachmentPath(path);
            chatClass.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_NOT.toString());

            // The same type detection as above, stored on the row so it can be shown later.
            // Text-only rows are stored as TEXT_SENT.
            messageType = MessageType.typeName(MessageTypeHelper.detectMessageType(path, true));
        } else {
            chatClass.setMedia(false);
            messageType = "TEXT_SENT";
        }
        chatClass.setMessageType(messageType);
        long insertTime = System.currentTimeMillis();

        chatClass.setInsert_time(insertTime);
        // Group and list rows also record toJid as their group JID, and every row records it as
        // the chat partner.
        if (isGroupMessage || isListMessage) {
            chatClass.setGroupJid(toJid);
        }
        chatClass.setChatWithUserName(toJid);


        final String finalBootLoop = "";

        // Only text messages carry this extension, holding the tid and an empty string.
        if (!hasStagedMedia) {
            xMessage.addExtension(new FmtTwoExtension(chatClass.getTid(), finalBootLoop));
        }


        final Message message = xMessage;
        // The network is checked before the row is inserted, so an offline attempt stays in
        // storage marked UPLOAD_FAILED.
        final boolean networkAvailable = MessageTypeHelper.isNetworkAvailable(getApplicationContext());
        if (!networkAvailable) {
            chatClass.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString());
        }
        // Nothing below runs unless the insert returns a positive id.
        long id = new MessageStore2(getApplication()).insertMessage(chatClass);
        if (id > 0) {
            // These status changes are made on the in-memory object after the insert call.
            chatClass.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOADING.toString());
            chatClass.setId(id);

            if (!networkAvailable) {
                SKToast.show(getApplicationContext(), "Please check internet connectivity", SKToast.POSITION.BOTTOM);
                chatClass.setFileuploadStatus(ChatClass.UploadDownloadStatus.UPLOAD_FAILED.toString());
                updateSendProgress();
            } else {
                if (hasStagedMedia) {
                    final GIMXMPPFileTransferObject fileTransferObject = new GIMXMPPFileTransferObject();
                    // The local path fills the file name, the remote path and the root path. The
                    // caption goes in as remarks.
                    fileTransferObject.setFileName(path);
                    fileTransferObject.setStanzaId(stanzaId);
                    fileTransferObject.setGroupMessages(isGroupMessage || isListMessage);
                    fileTransferObject.setRemotePath(path);
                    fileTransferObject.setRootPath(path);
                    fileTransferObject.setRemarks(mediaDescription);
                    if (isGroupMessage || isListMessage) {
                        fileTransferObject.setMessageType(GIMXMPPFileTransferObject.Type.GROUP_CHAT);
                        fileTransferObject.setGroupjid(toJid);
                        fileTransferObject.setGroupMessages(true);
                    } else {
                        fileTransferObject.setGroupMessages(false);
                    }
                    fileTransferObject.setJid(toJid);
                    fileTransferObject.setListMessages(isListMessage);
                    fileTransferObject.setMessageWrapper(chatClass.getMessage());


                    final Gson fileTransferSerializer = new Gson();
                    // The transfer object travels to UploadTask as a Gson JSON string.
                    final String payload = fileTransferSerializer.toJson(fileTransferObject);
                    final String finalStanzaId = stanzaId;
                    // The upload starts 200 ms later on this screen's handler. The stanza id is
                    // marked UPLOADING in the shared status map first, and the task gets this
                    // screen and the progress bar.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            GIMApplication.uploadStatusMap.put(finalStanzaId, "UPLOADING");
                            new UploadTask(GIMXMPPConnection.getInstance(getApplicationContext()).getXmppConnection(), PreviewImageList.this, null,null, progressBar).execute(payload);
                        }
                    }, 200);

                } else {
                    // Reduces to "not group, or list": peer and list messages go through
                    // sendEncryptedMessage, and group-only messages go through sendGroupMessage.
                    // For example, group=true with list=false takes the group branch.
                    if (!isGroupMessage && !isListMessage || (isListMessage)) {
                        GIMXMPPConnection.getInstance(getApplicationContext()).sendEncryptedMessage(message);
                    } else {
                        GIMXMPPConnection.getInstance(getApplicationContext()).sendGroupMessage(toJid, message);
                    }
                    updateSendProgress();

                }
            }
        }
    }
    /**
     * Not cancellable, so the user cannot back out while items are counted. The text starts at
     * "Sending 1 of N", with N the size of pathList.
     */
    public final void showProgressDialog() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Sending 1 of " + pathList.size());
        progressDialog.show();
    }
    /**
     * Called once per finished item. After the first of three the text reads "Sending 2 of 3". On
     * the third call the count equals 3, so the dialog is dismissed and the screen finishes.
     */
    public void updateSendProgress() {
        sentCount++;
        // Update the progress message
        progressDialog.setMessage("Sending " + sentCount + " of " + pathList.size());
        // Checks for an exact match, so the screen closes only when the count lands on the list
        // size.
        if (sentCount == pathList.size()) {
            progressDialog.dismiss(); // Close dialog if all are sent
            finish();
        }
    }

    /** Called by UploadTask when one upload from this screen has finished: counts it as sent. */
    public void buildAndSendMessage() {
        updateSendProgress();
    }
}
