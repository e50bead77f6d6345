/*
 * Renders the app log as colored lines in a scroll view and offers a menu to mail the shown text
 * or render it again. setupContent only binds the views; renderLog fills them and is run from
 * onPinCancelled and from the reload item.
 */
package com.bridavel.juicessh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.util.SessionedActivity;

import java.util.ArrayList;

/**
 * Shows the app logs and lets them be sent by e-mail
 *
 */
public class LogViewerActivity extends SessionedActivity {

    public ScrollView logScroll;
    public TextView logText;

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_logs);
        this.logText = (TextView) findViewById(R.id.logtext);
        this.logScroll = (ScrollView) findViewById(R.id.logscroll);

    }

    @Override
    public void onPinCancelled() {
        this.renderLog();
    }

    public void renderLog() {
        logText.setText("");
        // The loop runs over a copy of the entries. Each line is HTML-escaped before it is wrapped
        // in a font tag, so text holding "<" or "&" shows as written and is not parsed. Lines
        // containing "(error)" are red and all others green.
        for (String s : new ArrayList<String>(Logger.getEntries(this))) {
            String c = (s.contains("(error)") ? "red" : "green");
            logText.append(Html.fromHtml("<font color=" + c + ">" + TextUtils.htmlEncode(s) + "</font><br />"));
        }
        // The scroll is posted so it runs after the appended text has been laid out, which leaves
        // the newest entries in view.
        logScroll.post(new Runnable() {
            @Override
            public void run() {
                logScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_logs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.sendlogs:
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.default_email) });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(2131821246));
            // The body is the text the view currently shows, so entries logged after the last
            // render are not included.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, logText.getText());
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
            return true;

        case R.id.reloadlogs:
            renderLog();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
