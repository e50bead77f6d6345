/*
 * Offers the product from PurchaseVerifier.getProductId for sale and lets a user sign in with a
 * Google account to pick up a purchase already tied to it. onPinCancelled connects BillingService
 * and loads the price in the background; the price relabels the purchase button and opens an offer
 * dialog once. The purchase flow and the sign-in screen start with request codes 19597 and 19600,
 * and onActivityResult routes them. A purchase leads to a widget refresh and a restart of
 * MainActivity, and a sign-in leads to handleSignInResult, which rebuilds the session and checks
 * for an active purchase.
 */
package com.bridavel.juicessh.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.bridavel.Analytics;
import com.bridavel.AppSettings;
import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.GoogleSignInHelper;
import com.bridavel.GoogleSignInTask;
import com.bridavel.Logger;
import com.bridavel.PurchaseVerifier;
import com.bridavel.SessionManager;
import com.bridavel.SignInApiException;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.controllers.ApplicationClass;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.services.BillingService;
import com.bridavel.juicessh.widgets.ConnectionWidgetProvider;
import com.bridavel.util.SessionedActivity;

public class PurchaseActivity extends SessionedActivity {
	public BillingService billingService;
	/**
	 * The price-loading task; both buttons cancel it so its dialog cannot open over the purchase
	 * or sign-in screens.
	 */
	public AsyncTask<BillingService, Void, String> offerTask;
	/**
	 * Makes the offer dialog appear at most once; it is cleared only after a show that did not
	 * throw.
	 */
	public boolean showOfferDialog = true;
	public Button purchaseButton;

	@Override
	public void setupContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_purchase);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (!AppSettings.getInstance().isPurchasingSupported()) {
			Toast.makeText(this, getString(R.string.purchases_not_supported), Toast.LENGTH_LONG).show();
			// finish() only marks the activity to close, so the rest of setup still runs.
			finish();
		}

		showOfferDialog = true;
		billingService = new BillingService(this);

		// Purchase button onClick
		purchaseButton = (Button)findViewById(R.id.purchase_button);
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Logger.debug("Activities/PurchaseActivity", "Requesting purchase...");
				ApplicationClass app = (ApplicationClass)getApplication(); app.getTracker();
				if (offerTask != null) {
					offerTask.cancel(true);
				}
				
				try {
					// 19597 is the purchase request code
					billingService.launchPurchaseFlow(PurchaseVerifier.getProductId(), 19597);
				} catch (BillingService.BillingException e) {
					Logger.error("Activities/PurchaseActivity", "Billing Exception: " + e.getMessage());
					e.printStackTrace();
					Toast.makeText(PurchaseActivity.this, getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
					Analytics.getInstance(PurchaseActivity.this).trackEvent("Error", "Billing Exception:" + e.getMessage(), "");
					// On a billing error the user is told and the activity closes; the click event
					// below is still tracked.
					PurchaseActivity.this.finish();
				}

				Analytics.getInstance(PurchaseActivity.this).trackEvent("Button Click", "Purchase", "");
            }
        });
		
        // The sign-in intent is fetched once here and reused on every click.
        Intent signInIntent = ((ApplicationClass)getApplication()).getSignInClient().getSignInIntent();        
        Button useAccountButton = (Button)findViewById(R.id.use_account_button);
        
		useAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (offerTask != null) {
					offerTask.cancel(true);
				}
				
				// 19600 is the sign-in request code
				startActivityForResult(signInIntent, 19600);
			}
		});
	}
	
	@Override
	public void onPinCancelled() {
		// Billing must be connected before product details can be fetched. The fetch runs in
		// doInBackground, off the main thread, and its result is applied on the main thread in
		// onPostExecute.
		this.billingService.connect(new BillingService.OnServiceConnectedListener() {
			@Override
			public void onConnected() {
				offerTask = new AsyncTask<BillingService, Void, String>() {
					@Override
					public String doInBackground(BillingService... billingServices) {
						String result = null;

						try {
							// A BillingException leaves result null, and onPostExecute then
							// changes nothing.
							result = billingServices[0].getProductDetails(PurchaseVerifier.getProductId()).price;
						} catch (BillingService.BillingException e) {
							Logger.error("Activities/PurchaseActivity", "Unable to load purchase offer details");
						}


						return result;
					}

					@Override
					public void onPostExecute(String result) {
						super.onPostExecute(result);
						if (result != null && result.length() > 0) {
							// For example, a price of "$4.99" gives the label "Purchase ($4.99)",
							// with the first word taken from the purchase string resource.
							purchaseButton.setText(getString(R.string.purchase) + " (" + result + ")");

							if (showOfferDialog) {
								CompatAlertDialogBuilder builder = new CompatAlertDialogBuilder(PurchaseActivity.this);
								builder.applyTitleText(getString(R.string.dialog_purchase));
								builder.applyMessageText(String.format(getString(R.string.dialog_purchase_message), result));
								builder.setPositiveButton(R.string.close, null);

								AlertDialog dialog = builder.create();
								if (!isFinishing()) {
									try {
										dialog.show();
										showOfferDialog = false;
									} catch (WindowManager.BadTokenException e) {
										return;
									}
								}
							}
						}
					}
				};

				offerTask.execute(billingService);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 19597:
				// Only a successful purchase acts; a cancelled or failed flow leaves the user on
				// this screen.
				if (resultCode == RESULT_OK) {
					Analytics.getInstance(this).trackEvent("Purchases", "New Purchase", "New Purchase");
					Intent updateWidgetIntent = new Intent(this, ConnectionWidgetProvider.class);
					updateWidgetIntent.setAction(ConnectionWidgetProvider.ACTION_REFRESH);
					// Tells the widget to refresh so it reflects the new purchase.
					sendBroadcast(updateWidgetIntent);

					Intent mainActivityIntent = new Intent(this, MainActivity.class);
					// NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, which removes
					// this activity and everything below it from the back stack.
					mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(mainActivityIntent);
				}

				break;
			case 19600:
				// The returned intent is turned into a task, and handleSignInResult unpacks its
				// result.
				GoogleSignInTask<GoogleSignInAccount> task = GoogleSignInHelper.getSignedInAccountFromIntent(data);				
				handleSignInResult(task);
				break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if (billingService != null) {
			// Releases the connection made in onPinCancelled whenever the activity leaves the
			// foreground.
			billingService.disconnect();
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

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
	
	/**
	 * getResult throws SignInApiException when sign-in failed, and that case is only logged. On
	 * success the account is recorded, and the logout beforehand drops cached user data so that
	 * ensureSession builds a session for the new account.
	 */
	public final void handleSignInResult(@NonNull GoogleSignInTask<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(SignInApiException.class);
			account.b0();			
			Toast.makeText(this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
			
			User.setAccount(account.K(), this);
			
			Logger.debug("Activities/PurchaseActivity", "Clearing user caches...");
			SessionManager.logout(this);
			
			SessionManager.ensureSession(this, new SessionManager.SessionCallback() {
				@Override
				public void onError(String err) {
					super.onError(err);
					
					User.getPassword(PurchaseActivity.this);
					
					// A failed session resets the account to the "New User" name and signs the
					// Google client out, so no signed-in account is left behind.
					User.setAccount("New User", PurchaseActivity.this);
					
					Toast.makeText(PurchaseActivity.this, getString(R.string.login_error), Toast.LENGTH_LONG).show();
					((ApplicationClass)getApplication()).getSignInClient().signOut();

				}
				
	    		@Override
				public void onSuccess(User user) {
					super.onSuccess(user);
					
					// With an active purchase, the widget is refreshed and MainActivity is started
					// without clearing the back stack, unlike the purchase path. Otherwise the
					// account is reset and signed out as in onError.
					if (PurchaseVerifier.hasActivePurchase(user)) {
						Toast.makeText(PurchaseActivity.this, PurchaseVerifier.decodeLongConstant(), Toast.LENGTH_LONG).show();

						// Force the widget to refresh
						Intent updateWidgetIntent = new Intent(PurchaseActivity.this, ConnectionWidgetProvider.class);
						updateWidgetIntent.setAction(ConnectionWidgetProvider.ACTION_REFRESH);
						sendBroadcast(updateWidgetIntent);

						Intent mainActivityIntent = new Intent(PurchaseActivity.this, MainActivity.class);
						PurchaseActivity.this.startActivity(mainActivityIntent);
					} else {
						User.setAccount("New User", PurchaseActivity.this);
						Toast.makeText(PurchaseActivity.this, PurchaseVerifier.decodeShortConstant(), Toast.LENGTH_LONG).show();
						((ApplicationClass)getApplication()).getSignInClient().signOut();
					}
				}
			});
		} catch (SignInApiException e) {
			Logger.error("Activities/PurchaseActivity", e.getMessage());
		}
	}
}
