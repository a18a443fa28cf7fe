/*
 * Previews one local file given as a path: images are loaded through Glide and fitted to the view,
 * and other files show a placeholder icon, with the file name shown either way. Back returns
 * RESULT_CANCELED and Send returns RESULT_OK. The path itself is not sent back, so the caller must
 * keep it.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import in.nic.gimkerala.R;

import java.io.File;

import app.core.BaseActivity;
import app.core.PreviewAdapter;

/**
 * Shows the one picture or file about to be sent from a chat (extra "imageUri") with a caption
 * field. Send returns RESULT_OK with the caption in "desc"; the chat then sends the attachment.
 */
public class Preview extends BaseActivity {

    public ImageView imageView;
    public TextView fileNameView;
    public EditText captionField;
    public String mediaPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        imageView = findViewById(R.id.preview_image);
        fileNameView = findViewById(R.id.preview_file_name);
        captionField = findViewById(R.id.edittext_chatbox);

        mediaPath = getIntent().getStringExtra("imageUri");
        // With no path nothing is shown, but both buttons still return a result.
        if (mediaPath != null) {
            File file = new File(mediaPath);
            fileNameView.setText(file.getName());
            // Whether a file counts as an image is decided by PreviewAdapter.isImage from the path
            // alone.
            if (PreviewAdapter.isImage(mediaPath)) {
                Glide.with(this).load(Uri.fromFile(file)).fitCenter().into(imageView);
            } else {
                imageView.setImageResource(R.drawable.ic_file_placeholder);
            }
        }

        findViewById(R.id.back).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.send).setOnClickListener(v -> {
            Intent result = new Intent();
            // The caption is trimmed, so a caption of only spaces comes back as "".
            result.putExtra("desc", captionField.getText().toString().trim());
            setResult(RESULT_OK, result);
            finish();
        });
    }
}
