/*
 * Builds a dialog around a multi-line text box and reports a single outcome to the listener: a
 * pasted key, an empty string to remove the stored key, or a cancel. The file button only starts a
 * chooser from the fragment and closes the dialog without telling the listener. The fragment's
 * onActivityResult has to hand the returned Uri to importKeyFromUri on this same object, which
 * reads the file and reports to the same listener.
 */
package com.bridavel.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.Logger;
import com.bridavel.juicessh.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Asks for a private key: pasted into the text box, or read from a file the user picks (the
 * picker is started from the fragment with request code 13508, whose result is passed to
 * importKeyFromUri). When a key is already stored it can also be removed, which reports "".
 */
public class PrivateKeyPrompt extends CompatAlertDialogBuilder {

    /**
     * The fragment tells the chooser result apart by this code, so it has to differ from the
     * fragment's other request codes.
     */
    public static final int REQUEST_CODE_PICK_KEY = 13508;

    public Fragment fragment;
    public Activity activity;
    public PrivateKeyPromptListener listener;
    public EditText keyInput;

    public PrivateKeyPrompt(Fragment fragment, Activity activity, boolean hasKey, PrivateKeyPromptListener listener) {
        super(activity);
        this.fragment = fragment;
        this.activity = activity;
        this.listener = listener;

        keyInput = new EditText(activity);
        // The no-suggestions flag stops the keyboard from autocorrecting or learning key text, and
        // the multi-line flag keeps the line breaks of a pasted key block.
        keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyInput.setMinLines(3);
        keyInput.setHint(R.string.private_key_paste_hint);

        setCancelable(true);
        applyTitleResource(R.string.private_key);
        applyView(keyInput);

        setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // trim removes surrounding whitespace and newlines, so a box holding only blank
                // lines counts as empty.
                String key = keyInput.getText().toString().trim();
                // An empty box changes nothing; removing a key is its own button.
                if (key.isEmpty())
                    PrivateKeyPrompt.this.listener.onCancel();
                else
                    PrivateKeyPrompt.this.listener.onPrivateKeyEntered(key);
            }
        });

        setNeutralButton(activity.getString(R.string.private_key_import_file), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any MIME type combined with the openable category lets the user pick a key file
                // whatever its extension, as long as openInputStream can read it.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Started from the fragment, not from the activity, so the result arrives in the
                // fragment's onActivityResult with this request code.
                PrivateKeyPrompt.this.fragment.startActivityForResult(Intent.createChooser(intent, PrivateKeyPrompt.this.activity.getString(R.string.private_key_import_file)), REQUEST_CODE_PICK_KEY);
            }
        });

        // When a key is stored, the negative button removes it by reporting "" instead of
        // cancelling.
        if (hasKey) {
            setNegativeButton(activity.getString(R.string.private_key_remove), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrivateKeyPrompt.this.listener.onPrivateKeyEntered("");
                }
            });
        } else {
            setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrivateKeyPrompt.this.listener.onCancel();
                }
            });
        }

        // A Back press or a tap outside the dialog also reports onCancel, so closing the dialog
        // without a button still reaches the listener.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PrivateKeyPrompt.this.listener.onCancel();
            }
        });
    }

    /**
     * Reads the picked file and reports its text as the key.
     */
    public void importKeyFromUri(Uri uri) {
        // A missing stream, a denied permission, a read error or an empty file each end in the
        // same toast; the listener is not called in those cases.
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null)
                throw new IOException("No stream for " + uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The file is copied in 4096-byte chunks into memory, so the whole key is held before
            // it is decoded.
            byte[] buffer = new byte[4096];
            int read;
            try {
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                // The finally block closes the stream even when a read throws.
                in.close();
            }
            // The bytes are decoded only after the whole file has been read, so a multi-byte UTF-8
            // character split across two chunks stays intact.
            String key = out.toString("UTF-8").trim();
            if (key.isEmpty())
                throw new IOException("Empty key file");
            // This can run after the dialog has already closed, because the result arrives later
            // through the fragment.
            listener.onPrivateKeyEntered(key);
        } catch (IOException | SecurityException e) {
            Logger.error("PrivateKeyPrompt", "Could not read private key file: " + e.getMessage());
            Toast.makeText(activity, R.string.private_key_import_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public interface PrivateKeyPromptListener {
        void onPrivateKeyEntered(String key);

        void onCancel();
    }
}
