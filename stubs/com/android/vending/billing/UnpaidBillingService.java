package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store billing service behind IInAppBillingService: it answers "not
 * purchased". Every product asked for is listed with a price, no purchase is owned, the buy flow
 * ends cancelled (response code 1, no buy intent) and consuming finds nothing owned (8). Whoever
 * hosts the billing bind hands out {@code new UnpaidBillingService()} as the binder.
 */
public class UnpaidBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                try {
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("title", "Pro licence")
                            .put("type", type)
                            .put("description", "Unlocks the Pro features")
                            .put("price", "$4.99")
                            .put("price_amount_micros", 4990000L)
                            .put("price_currency_code", "USD")
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return response;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
