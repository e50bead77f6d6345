/*
 * Shows a countdown while the PIN lockout lasts and closes itself when it runs out. onResume works
 * out the time left from the stored lockout time and starts a one-second CountDownTimer, and
 * onPause cancels it, so each resume restarts the count from the stored time.
 */
package com.bridavel.juicessh.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.util.Session;

public class LockoutActivity extends Activity {

    public TextView timeText;
    public CountDownTimer lockoutTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockout);
        this.timeText = (TextView) findViewById(R.id.time);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.lockoutTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // the lockout lasts five minutes from the recorded time
        Long ls = Session.getInstance().getTimeouts().getPinlockTimeout(this);
        // For example, a lock set 60000 ms ago leaves 240000 ms, which is about 240 ticks.
        Long remaining = 300000L - Long.valueOf(System.currentTimeMillis() - ls);
        if (remaining <= 0) {
            finish();
        }

        this.lockoutTimer = new CountDownTimer(remaining, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The span shown adds one minute to the time left, so 240000 ms left reads as five
                // minutes from now.
                String text = String.format(LockoutActivity.this.getString(R.string.try_again_in),
                        DateUtils.getRelativeTimeSpanString(System.currentTimeMillis() + millisUntilFinished + 60 * 1000));
                LockoutActivity.this.timeText.setText(text);
            }

            @Override
            public void onFinish() {
                LockoutActivity.this.finish();
            }
        };

        this.lockoutTimer.start();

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
