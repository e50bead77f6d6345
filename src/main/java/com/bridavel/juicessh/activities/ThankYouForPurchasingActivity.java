/*
 * After a purchase, asks the user to sign in with Google so the purchases can be consumed for that
 * account. The billing service is connected in setupContent, before any click; the sign-in button
 * launches the sign-in intent with request code 10368, and onActivityResult reads the account from
 * the returned intent and passes acct.K() to billingService.consumePurchases. A sign-in failure or
 * a BillingException shows a toast and brings the button back. Up navigation is turned off, so the
 * action bar offers no way back.
 */
package com.bridavel.juicessh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.SignInButton;
import com.bridavel.SignInApiException;
import com.bridavel.Logger;
import com.bridavel.GoogleSignInHelper;
import com.bridavel.GoogleSignInTask;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.controllers.ApplicationClass;
import com.bridavel.juicessh.services.BillingService;
import com.bridavel.util.SessionedActivity;

public class ThankYouForPurchasingActivity extends SessionedActivity implements View.OnClickListener {

    public SignInButton signInButton;
    public TextView statusView;

    /**
     * It is built with this activity as its context when the activity object is constructed, so it
     * exists before setupContent connects it.
     */
    public final BillingService billingService = new BillingService(this);

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_thankyou);
        signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setOnClickListener(this);
        // The status view is looked up by a raw resource id rather than an R constant.
        statusView = (TextView) findViewById(2131296319);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        //Setup the billing service
        billingService.connect(new BillingService.OnServiceConnectedListener() {
            @Override
            public void onConnected() {

            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        //Returned from the Google Sign In
        if (requestCode == 10368) {
            // The button is hidden while sign-in and billing run; both failure paths show it
            // again, while on success it stays hidden.
            signInButton.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            GoogleSignInTask<GoogleSignInAccount> signInTask = GoogleSignInHelper.getSignedInAccountFromIntent(intent);
            try {
                final GoogleSignInAccount acct = signInTask.getResult(SignInApiException.class);

                //Setup the billing service just after we authorise the access token
                try {
                    // This is reached only once getResult has returned an account without
                    // throwing.
                    billingService.consumePurchases(acct.K());
                } catch (BillingService.BillingException e) {
                    Logger.error("ThankYouForPurchasingFragment", "Billing Service Error: " + e.getMessage());
                    Toast.makeText(this, "There was an error communicating with the Google Billing Service, please try again later", Toast.LENGTH_SHORT).show();
                    signInButton.setVisibility(View.VISIBLE);
                    statusView.setVisibility(View.GONE);
                }

            } catch (SignInApiException e) {
                Logger.error("ThankYouForPurchasingFragment", "Google SignIn Failed: " + e.getMessage());
                Toast.makeText(this, "There was an signing in with Google, please try again later", Toast.LENGTH_SHORT).show();
                signInButton.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onPinCancelled() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                // The same request code is matched in onActivityResult to pick up the sign-in
                // result.
                startActivityForResult(((ApplicationClass)getApplication()).getSignInClient().getSignInIntent(), 10368);
                break;
        }
    }

}
