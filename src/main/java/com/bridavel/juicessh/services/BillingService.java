/*
 * Wraps the Play Store in-app billing service (API version 3, "inapp" items) behind blocking calls
 * that throw BillingException. connect resolves and binds the billing service, and
 * onServiceConnected stores the interface and notifies the listener. Every other call reaches the
 * service through getBillingService, which throws until then, so callers must wait for
 * onConnected. checkSubscriptions reads owned purchases to show a thank-you screen, while
 * consumePurchases registers them with the server and then consumes them. getProductDetails and
 * launchPurchaseFlow look up a price and start a purchase, and disconnect releases the binding.
 */
package com.bridavel.juicessh.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.MainActivity;
import com.bridavel.juicessh.activities.ThankYouForPurchasingActivity;
import com.bridavel.juicessh.models.Purchase;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.widgets.ConnectionWidgetProvider;
import com.bridavel.SessionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects to the Play Store in-app billing service and handles product lookups, purchases and
 * consumption of purchases.
 */
public class BillingService implements ServiceConnection {

    /**
     * The single checked error type for this class. RemoteException, SendIntentException and
     * JSONException are rethrown as it, keeping only their message.
     */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public interface OnServiceConnectedListener {
        public void onConnected();
    }

    public class ProductDetails {
        public String price;
    }

    public Activity activity;

    public OnServiceConnectedListener connectionListener;

    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected or disconnect.
     */
    public IInAppBillingService billingService;

    public BillingService(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the owned in-app items and opens ThankYouForPurchasingActivity for the first one whose
     * state is 0, then stops. If no item matches or the response code is not 0, nothing happens.
     */
    public void checkSubscriptions() throws BillingException {
        try {
            Bundle purchasesBundle = getBillingService().getPurchases(3, activity.getPackageName(), "inapp", null);
            if(purchasesBundle.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> purchasesJson = purchasesBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = purchasesBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are read in parallel by index. A missing list
                // raises NullPointerException, which the catch below ignores, as it does for a
                // null response bundle.
                for(int i=0; i<purchasesJson.size(); i++) {
                    Purchase purchase = new Purchase(purchasesJson.get(i), signatures.get(i));
                    if(purchase.state == 0) {
                        Intent intent = new Intent(activity, ThankYouForPurchasingActivity.class);
                        activity.startActivity(intent);
                        return;
                    }
                }
            }
        } catch(NullPointerException e) {
            // Ignored
        } catch (RemoteException e) {
            throw new BillingException(e.getMessage());
        }
    }

    public void connect(OnServiceConnectedListener connectionListener) {
        this.connectionListener = connectionListener;
        // The bind action is first resolved to a concrete package and class, because bindService
        // is given an explicit component. If nothing handles the action, an error is logged and
        // the listener is never called.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        PackageManager packageManager = activity.getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveService(serviceIntent, 0);
        if (resolveInfo == null) {
            Logger.error("Services/Billing", "Could not look up explicit intent for com.android.vending.billing.InAppBillingService.BIND service");
        } else {
            Intent explicitServiceIntent = new Intent();
            explicitServiceIntent.setComponent(new ComponentName( resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name));
            // Bound through the application context so the binding is not tied to this activity.
            // disconnect unbinds through the same context, and the two must match.
            activity.getApplicationContext().bindService(explicitServiceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * For each owned item with state 0, switches the session to the given account and sends the
     * purchase to the server. Only after the server accepts it is the purchase consumed with Play.
     * A failed submission leaves the purchase unconsumed, so getPurchases still returns it on a
     * later call.
     */
    public void consumePurchases(final String account) throws BillingException {
        try {
            Bundle purchasesBundle = getBillingService().getPurchases(3, activity.getPackageName(), "inapp", null);
            if(purchasesBundle.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> purchasesJson = purchasesBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = purchasesBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for(int i=0; i<purchasesJson.size(); i++) {
                    final Purchase purchase = new Purchase(purchasesJson.get(i), signatures.get(i));

                    if(purchase.state == 0) {
                        User.getPassword(activity);
                        // Logging out and setting the account before ensureSession makes the new
                        // session belong to the account passed in. Each matching purchase repeats
                        // this sequence.
                        SessionManager.logout(activity);

                        User.setAccount(account, activity);

                        SessionManager.ensureSession(activity, new SessionManager.SessionCallback() {
                            @Override
                            public void onSuccess(User u) {
                                super.onSuccess(u);
                                SessionManager.submitPurchase(activity, purchase, u, new SessionManager.ActionCallback() {

                                    @Override
                                    public void onFailure() {
                                        super.onFailure();
                                        Logger.error("Services/Billing", "Failed to submit purchase to API");
                                        Toast.makeText(activity, activity.getString(R.string.failed_to_submit_token), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess() {
                                        super.onSuccess();
                                        // consumePurchase is a blocking remote call, so it runs on
                                        // a worker thread instead of inside the callback. Its
                                        // BillingException arises if the service has been
                                        // disconnected by then.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Consume the purchase
                                                    getBillingService().consumePurchase(3, activity.getPackageName(), purchase.token);

                                                    // Asks the home-screen widget provider to refresh
                                                    // now that the purchase is applied.
                                                    Intent intent = new Intent(activity, ConnectionWidgetProvider.class);
                                                    intent.setAction(ConnectionWidgetProvider.ACTION_REFRESH);
                                                    activity.sendBroadcast(intent);

                                                    // Launch the main activity
                                                    Intent myIntent  = new Intent(activity, MainActivity.class);
                                                    // NEW_TASK with CLEAR_TASK discards the existing
                                                    // back stack, so the user lands on a fresh
                                                    // MainActivity.
                                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    activity.startActivity(myIntent);
                                                } catch (BillingException e) {
                                                    e.printStackTrace();
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    }
                                });
                            }
                        });
                    }
                }
            }
        } catch(NullPointerException e) {
            // Ignored
        } catch (RemoteException e) {
            throw new BillingException(e.getMessage());
        }
    }

    public void disconnect() {
        // Unbinds only while an interface is held. Clearing the field afterwards makes later calls
        // fail with BillingException instead of using a stale binder.
        if(this.billingService != null) {
            try {
                activity.getApplicationContext().unbindService(this);
            } catch(IllegalArgumentException e) {
                // Thrown when the service was never bound
                Logger.debug("Services/Billing", "Could not unbind from billing service as it was never bound");
            }
            this.billingService = null;
        }
    }

    public IInAppBillingService getBillingService() throws BillingException {
        if(billingService == null)
            throw new BillingException("Billing service is not connected");
        return billingService;
    }

    /**
     * Queries a single SKU and returns only its formatted price. A non-zero response code, an
     * empty result list or malformed JSON each end in BillingException.
     */
    public ProductDetails getProductDetails(String productCode) throws BillingException {
        try {
            Bundle query = new Bundle();
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(productCode);
            query.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle skuDetails = getBillingService().getSkuDetails(3, activity.getPackageName(), "inapp", query);

            if(skuDetails.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> responses = skuDetails.getStringArrayList("DETAILS_LIST");

                if(responses != null && responses.size() > 0) {
                    JSONObject product = new JSONObject(responses.get(0));
                    ProductDetails details = new ProductDetails();

                    // These values are discarded, but getString throws JSONException when a key is
                    // absent. A response lacking any of these fields is therefore rejected as
                    // unparseable.
                    product.getString("productId");
                    product.getString("title");
                    product.getString("type");
                    product.getString("description");
                    details.price = product.getString("price");
                    product.getString("price_amount_micros");
                    product.getString("price_currency_code");

                    return details;
                } else {
                    throw new BillingException("Unable to find product: " + productCode);
                }
            } else {
                throw new BillingException("Unable to retrieve product information from Play Store");
            }
        } catch(JSONException e) {
            throw new BillingException("Unable to parse Play Store response when requesting information about " + productCode);
        } catch (RemoteException e) {
            throw new BillingException(e.getMessage());
        }
    }

    public void launchPurchaseFlow(String productCode, int requestCode) throws BillingException {
        try {
            // Starts the Play purchase screen from the BUY_INTENT pending intent. The outcome
            // comes back to the activity's onActivityResult under requestCode, not to this method.
            Bundle buyIntentBundle = getBillingService().getBuyIntent(3, activity.getPackageName(), productCode, "inapp", null);
            if(buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } else {
                // The numeric response code is only logged; the thrown exception carries a generic
                // message.
                Logger.error("Services/Billing", "Unable to process purchase request - error code " + buyIntentBundle.getInt("RESPONSE_CODE"));
                throw new BillingException("Unable to process purchase request");
            }
        } catch (RemoteException e) {
            throw new BillingException(e.getMessage());
        } catch (IntentSender.SendIntentException e) {
            throw new BillingException(e.getMessage());
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Stub.asInterface turns the raw binder into the AIDL interface. The listener is told only
        // after the field is set, so it can call the billing methods straight away.
        this.billingService = IInAppBillingService.Stub.asInterface(service);
        if(this.connectionListener != null) {
            connectionListener.onConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the service process goes away. Calls then throw BillingException until the
        // system reconnects and onServiceConnected runs again.
        this.billingService = null;
    }

}
