package com.bridavel;

import android.content.Context;
import android.content.Intent;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.connections.transports.TerminalSessionProvider;

/**
 * "Send to app": an ACTION_SEND intent carrying the session's transcript as plain text.
 */
public class TerminalIntents {

    /** The chooser intent, or null when the provider has no terminal session. */
    public static Intent create(Context context, TerminalSessionProvider provider) {
        if (provider == null || provider.getTermSession() == null)
            return null;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, provider.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, provider.getTermSession().getTranscriptText().trim());

        return Intent.createChooser(intent, context.getString(R.string.send_to_app));
    }
}
