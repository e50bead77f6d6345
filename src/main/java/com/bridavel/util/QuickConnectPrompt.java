/*
 * Shows a dialog with a protocol spinner, an address box and a save checkbox, and turns the input
 * into a URI for the listener. show() has to run before buildUri, because it creates the views
 * that buildUri reads. The spinner's entries come from a resource array and are matched to SCHEMES
 * by position, so both have to list the protocols in the same order.
 */
package com.bridavel.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.juicessh.R;

/**
 * Asks for a protocol and "[user@]host[:port]" and hands back the connection URI
 * (ssh|mosh|telnet|local://[user@]host[:port]) plus whether to save it.
 */
public class QuickConnectPrompt {

    /**
     * Index i is the scheme for spinner position i.
     */
    public static final String[] SCHEMES = {"ssh", "mosh", "telnet", "local"};

    public interface QuickConnectPromptListener {
        void onConnect(Uri uri, boolean save);

        void onCancel();
    }

    public final Activity activity;
    public final QuickConnectPromptListener listener;
    public Spinner typeSpinner;
    public EditText addressInput;
    public CheckBox saveCheckBox;

    public QuickConnectPrompt(Activity activity, QuickConnectPromptListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        View layout = LayoutInflater.from(activity).inflate(R.layout.prompt_quick_connect, null, false);
        typeSpinner = (Spinner) layout.findViewById(R.id.quick_connect_type);
        addressInput = (EditText) layout.findViewById(R.id.quick_connect_address);
        saveCheckBox = (CheckBox) layout.findViewById(R.id.quick_connect_save);

        ArrayAdapter<CharSequence> types = ArrayAdapter.createFromResource(activity, R.array.quick_connect_types, android.R.layout.simple_spinner_item);
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(types);

        CompatAlertDialogBuilder builder = new CompatAlertDialogBuilder(activity);
        builder.applyTitleResource(R.string.quick_connect);
        builder.applyView(layout);
        builder.setPositiveButton(R.string.quick_connect_connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A missing host shows a toast and then reports a cancel, so the listener is told
                // something instead of nothing.
                Uri uri = buildUri();
                if (uri == null) {
                    Toast.makeText(activity, R.string.quick_connect_host_required, Toast.LENGTH_SHORT).show();
                    listener.onCancel();
                    return;
                }
                listener.onConnect(uri, saveCheckBox.isChecked());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        builder.show();
    }

    /**
     * Null when no host was typed (a local shell needs none).
     */
    public Uri buildUri() {
        int position = typeSpinner.getSelectedItemPosition();
        // With no selection (-1) or a position past the end of the array, the scheme falls back to
        // ssh.
        String scheme = SCHEMES[position < 0 || position >= SCHEMES.length ? 0 : position];

        String address = addressInput.getText().toString().trim();
        int schemeEnd = address.indexOf("://");
        if (schemeEnd >= 0) address = address.substring(schemeEnd + 3);

        if (address.isEmpty()) {
            if (!scheme.equals("local")) return null;
            address = "localhost";
        }

        // Uri.parse does not validate its input, so an odd address still produces a Uri, and
        // errors show up only when the connection is attempted.
        return Uri.parse(scheme + "://" + address);
    }
}
