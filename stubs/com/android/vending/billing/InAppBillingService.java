// Stand-in for Google Play's in-app billing service, the one bound with the action
// "com.android.vending.billing.InAppBillingService.BIND". It supports billing, sells the items of its
// catalogue, and answers unpaid: no purchases, and a purchase is answered as not made. Only code among
// the tests may set `paid`, which makes the account own every item. There is no Play Store here to
// resolve the BIND intent, so tests register this service with Robolectric's package manager and
// bindService shadows.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService extends Service {

    public static boolean paid;

    private static final String[][] CATALOGUE = {{"adi", "£4.99"}, {"allHPT", "£6.99"}};

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    for (String[] item : CATALOGUE) {
                        if (item[0].equals(sku)) {
                            details.add(json("productId", sku, "type", type, "price", item[1]));
                        }
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("DETAILS_LIST", details);
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                Bundle result = new Bundle();
                // 7: item already owned; 1: the user did not buy it.
                result.putInt("RESPONSE_CODE", paid ? 7 : 1);
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                for (String[] item : paid ? CATALOGUE : new String[0][]) {
                    items.add(item[0]);
                    data.add(json("productId", item[0], "orderId", "order." + item[0]));
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                return result;
            }
        };
    }

    private static String json(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
