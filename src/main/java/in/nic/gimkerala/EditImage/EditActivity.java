/*
 * Opens an image file for drawing, erasing, adding text, and undoing or redoing those changes,
 * then saves the result to a new file. onCreate rejects a missing file with RESULT_CANCELED, loads
 * the image into the editor view and wires the toolbar buttons. The colour button and the text
 * dialog share colorIndex, so both brush strokes and text use the colour chosen last. save writes
 * a new JPEG in the cache directory and returns its path as the result.
 */
package in.nic.gimkerala.EditImage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

import java.io.File;

import app.core.AppLogger;
import app.core.BaseActivity;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

/**
 * Edits an image before it is sent: drawing, text, eraser, undo and redo on the picture given in
 * the "filepath" extra. Done saves the result as a new file and returns its path in "path".
 */
public class EditActivity extends BaseActivity {

    /**
     * The colours the colour button cycles through, in this order; colorIndex always points into
     * this array.
     */
    public static final int[] BRUSH_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK};

    public PhotoEditorView photoEditorView;
    public PhotoEditor photoEditor;
    public String sourcePath;
    public int colorIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        // Without an existing file the screen returns RESULT_CANCELED at once, so callers only get
        // RESULT_OK together with a saved path.
        sourcePath = getIntent().getStringExtra("filepath");
        photoEditorView = findViewById(R.id.photo_editor_view);
        if (sourcePath == null || !new File(sourcePath).exists()) {
            SKToast.show(this, "Image not found");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
        photoEditorView.getSource().setImageBitmap(bitmap);
        // Pinch-scalable text lets the user resize text after placing it.
        photoEditor = new PhotoEditor.Builder(this, photoEditorView).setPinchTextScalable(true).build();

        findViewById(R.id.edit_back).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.edit_brush).setOnClickListener(v -> {
            photoEditor.setBrushDrawingMode(true);
            photoEditor.setBrushColor(BRUSH_COLORS[colorIndex]);
        });
        findViewById(R.id.edit_color).setOnClickListener(v -> {
            // Moves to the next colour and wraps around, so from index 5 (black) the next tap
            // gives index 0 (red). The button is painted with the new colour, but drawing mode is
            // not turned on here.
            colorIndex = (colorIndex + 1) % BRUSH_COLORS.length;
            photoEditor.setBrushColor(BRUSH_COLORS[colorIndex]);
            v.setBackgroundColor(BRUSH_COLORS[colorIndex]);
        });
        findViewById(R.id.edit_eraser).setOnClickListener(v -> photoEditor.brushEraser());
        findViewById(R.id.edit_text).setOnClickListener(v -> askText());
        findViewById(R.id.edit_undo).setOnClickListener(v -> photoEditor.undo());
        findViewById(R.id.edit_redo).setOnClickListener(v -> photoEditor.redo());
        findViewById(R.id.edit_done).setOnClickListener(v -> save());
    }

    public void askText() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Add text")
                .setView(input)
                .setPositiveButton("Add", (dialog, which) -> {
                    String text = input.getText().toString();
                    // Blank or whitespace-only text is ignored. Drawing mode is switched off first
                    // so the added text can be moved instead of being drawn over.
                    if (!text.trim().isEmpty()) {
                        photoEditor.setBrushDrawingMode(false);
                        photoEditor.addText(text, BRUSH_COLORS[colorIndex]);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void save() {
        // A millisecond timestamp in the name gives each save its own file, so an earlier edit is
        // not overwritten.
        File out = new File(getCacheDir(), "EDIT_" + System.currentTimeMillis() + ".jpg");
        photoEditor.saveAsFile(out.getAbsolutePath(), new PhotoEditor.OnSaveListener() {
            @Override
            public void onSuccess(String imagePath) {
                Intent result = new Intent();
                // The path reported by the editor is returned rather than the one requested.
                result.putExtra("path", imagePath);
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onFailure(Exception exception) {
                // On failure the screen stays open with the edits kept, so the user can press Done
                // again.
                AppLogger.log(exception.getMessage(), exception);
                SKToast.show(EditActivity.this, "Could not save the image");
            }
        });
    }
}
