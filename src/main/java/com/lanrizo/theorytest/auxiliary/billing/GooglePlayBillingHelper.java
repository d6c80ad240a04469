/*
 * Wraps the in-app billing service in package com.android.vending. connect binds to it and checks
 * billing support, and the query and purchase methods then call the bound service with API version
 * 3 and the "inapp" type. Each operation records its outcome as a number in its own state field,
 * and the callbacks carry no data, so callers read the matching getter once a callback fires or a
 * method returns. The service field is set only in onServiceConnected, so the other calls need a
 * finished connect with setupState 5. The static getResponseCode overloads read RESPONSE_CODE from
 * the bundles and Intents the service returns.
 */
package com.lanrizo.theorytest.auxiliary.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.util.Pair;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play implementation of IAP
 */
public class GooglePlayBillingHelper {
    /**
     * Values set below: 0 until connect reports, 1 no matching service, 2 service disconnected, 3
     * RemoteException during the support check, 4 billing not supported, 5 ready.
     */
    private int setupState = 0;
    public int getSetupState() { return setupState; }

    /**
     * 1 RemoteException, 2 nonzero response code, 3 item list key absent, 4 list reached and
     * parsed.
     */
    private int queryState = 0;
    public int getQueryState() { return queryState; }

    /**
     * 1 code 7, 2 any other nonzero code, 3 SendIntentException, 4 RemoteException; a buy intent
     * that launches leaves the previous value unchanged.
     */
    private int purchaseState = 0;
    public int getPurchaseState() { return purchaseState; }

    /**
     * 1 RemoteException, 2 no list and an error code, 3 no list and code 0, 4 list with an error
     * code, 5 empty list, 6 JSON parse failure, 7 success.
     */
    private int skuDetailsState = 0;
    public int getSkuDetailsState() { return skuDetailsState; }

    /**
     * Fired once connect reaches a final setupState, which happens synchronously when no service
     * resolves and later from onServiceConnected otherwise.
     */
    public interface ServiceCallback {
        void onSetupFinished();
    }

    /**
     * Fired only when no buy intent is launched; a launched purchase reports through the activity
     * result instead.
     */
    public interface PurchaseCallback {
        void onPurchaseFinished();
    }

    private Context context;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    /**
     * The context supplies the package name sent with every request and is the one that binds and
     * unbinds the service.
     */
    public GooglePlayBillingHelper(Context context) {
        this.context = context;
    }

    /**
     * Method required to initialize billing
     *
     * @param callback Initialization callback
     */
    public void connect(final ServiceCallback callback) {
        // The connection is stored before binding so that disconnect can unbind it later.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // serviceConnection is kept here, so a later disconnect still unbinds it.
                setupState = 2;
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);

                // try access billing supported
                try {
                    // A result of 0 means version 3 in-app billing is available for this package.
                    if (service.isBillingSupported(3, context.getPackageName(), "inapp") == 0) {
                        setupState = 5;
                        callback.onSetupFinished();
                    } else {
                        setupState = 4;
                        // Unbinding before the callback means the callback already sees service as
                        // null and setupState as final.
                        disconnect();
                        callback.onSetupFinished();
                    }
                } catch (RemoteException e) {
                    setupState = 3;
                    disconnect();
                    callback.onSetupFinished();
                }
            }
        };

        // begin connection
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the Intent to one package makes the bind explicit, so only that package's
        // service can answer it.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        // Binding only when a service resolves; otherwise setupState becomes 1 and the callback
        // runs at once, with no connection to unbind.
        if (intentServices != null && !intentServices.isEmpty()) {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupState = 1;
            serviceConnection = null;
            callback.onSetupFinished();
        }
    }

    /**
     * Unbind and disconnect billing service
     */
    public void disconnect() {
        // Both references are cleared afterwards, so a second call finds a null connection and
        // does not unbind again.
        if (serviceConnection != null && context != null) {
            context.unbindService(serviceConnection);
        }

        serviceConnection = null;
        service = null;
    }

    /**
     * Check for completed purchases
     *
     * @return Pair: (ProductId, OrderId)
     */
    public List<Pair<String, String>> queryPurchases() {
        List<Pair<String, String>> queryResultList = new ArrayList<>();

        // make request
        Bundle queryBundle;
        try {
            // Passes a null continuation token, so this requests the first batch of owned items;
            // the result is not checked for a further token.
            queryBundle = service.getPurchases(3, context.getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            queryState = 1;
            return null;
        }

        // getResponseCode treats an absent code as 0, so a bundle without RESPONSE_CODE passes
        // this check.
        if (getResponseCode(queryBundle) != 0) {
            queryState = 2;
            return null;
        }
        if (!queryBundle.containsKey("INAPP_PURCHASE_ITEM_LIST")) {
            queryState = 3;
            return null;
        }

        // obtain product id and order id
        queryState = 4;
        // queryState is already 4 at this point, so a parse failure below still leaves it at 4.
        ArrayList<String> purchaseDataList = queryBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        for (String purchaseData : purchaseDataList) {
            try {
                JSONObject parsedJson = new JSONObject(purchaseData);
                // optString gives "" for a missing key, so a pair can hold empty ids but never
                // null.
                String productId = parsedJson.optString("productId");
                String orderId = parsedJson.optString("orderId");

                queryResultList.add(new Pair<>(productId, orderId));
            } catch (JSONException e) {
                // One malformed entry aborts the whole query with an unchecked exception instead
                // of returning null.
                throw new RuntimeException("queryPurchases() error while parsing", e);
            }
        }

        return queryResultList;
    }

    /**
     * Launch purchase activity
     *
     * @param activity Activity to launch from
     * @param skuString Product SKU string
     */
    public void launchPurchaseFlow(Activity activity, int requestCode, String skuString,
                                   String developerPayload, final PurchaseCallback callback) {
        try {
            Bundle queryBundle = service.getBuyIntent(3, context.getPackageName(), skuString,
                    "inapp", developerPayload);
            int queryResponseCode = getResponseCode(queryBundle);
            if (queryResponseCode != 0) {
                // response code 7: item already owned
                if (queryResponseCode == 7) {
                    purchaseState = 1;
                    callback.onPurchaseFinished();
                } else {
                    purchaseState = 2;
                    callback.onPurchaseFinished();
                }
            } else {
                PendingIntent pendingIntent = queryBundle.getParcelable("BUY_INTENT");
                // The purchase result comes back to the activity's onActivityResult under
                // requestCode, and its code can be read with getResponseCode(Intent).
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
            }
        } catch (IntentSender.SendIntentException e) {
            purchaseState = 3;
            callback.onPurchaseFinished();
        } catch (RemoteException e) {
            purchaseState = 4;
            callback.onPurchaseFinished();
        }
    }

    /**
     * Query product details by SKU IDs
     *
     * @param skuStrings List of SKU IDs
     * @return Parsed product details, or null on failure
     */
    public SkuDetails[] querySkuDetails(ArrayList<String> skuStrings) {
        Bundle querySkuBundle = new Bundle();
        // The service reads the requested SKUs under the ITEM_ID_LIST key.
        querySkuBundle.putStringArrayList("ITEM_ID_LIST", skuStrings);
        Bundle skuDetails;

        try {
            skuDetails = service.getSkuDetails(3, context.getPackageName(),
                    "inapp", querySkuBundle);
        } catch (RemoteException e) {
            skuDetailsState = 1;
            return null;
        }

        // retrieve response code
        int getSkuDetailsResponseCode = getResponseCode(skuDetails);

        // Checking the list before the code separates the two failures: no list with an error
        // gives 2, and no list with code 0 gives 3.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            if (getSkuDetailsResponseCode != 0) {
                skuDetailsState = 2;
                return null;
            }
            skuDetailsState = 3;
            return null;
        }

        // parse details string list to SkuDetail array
        if (getSkuDetailsResponseCode != 0) {
            skuDetailsState = 4;
            return null;
        }
        ArrayList<String> skuString = skuDetails.getStringArrayList("DETAILS_LIST");

        if (skuString.isEmpty()) {
            skuDetailsState = 5;
            return null;
        }
        SkuDetails[] skuDetailArray = new SkuDetails[skuString.size()];

        // A single unparsable entry discards the whole array and returns null.
        try {
            for (int i = 0; i < skuString.size(); i++) {
                skuDetailArray[i] = new SkuDetails(skuString.get(i));
            }
        } catch (JSONException e) {
            skuDetailsState = 6;
            return null;
        }

        skuDetailsState = 7;
        return skuDetailArray;
    }

    /**
     * Get response code from bundle
     *
     * @param response Response bundle
     * @return Response code
     */
    public static int getResponseCode(Bundle response) {
        // Absent means 0. Integer and Long are both accepted, with a Long such as 7L narrowed to
        // 7, and any other type throws.
        Object responseCodeObject = response.get("RESPONSE_CODE");
        if (responseCodeObject == null) {
            return 0;
        } else if (responseCodeObject instanceof Integer) {
            return (Integer) responseCodeObject;
        } else if (responseCodeObject instanceof Long) {
            return (int) (long) (Long) responseCodeObject;
        } else {
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCodeObject.getClass().getName());
        }
    }

    /**
     * Get response code from intent
     *
     * @param response Response intent
     * @return Response code
     */
    public static int getResponseCode(Intent response) {
        // Same decoding as the Bundle overload, applied to the Intent's extras, as used for the
        // purchase activity result.
        Object responseCodeObject = response.getExtras().get("RESPONSE_CODE");
        if (responseCodeObject == null) {
            return 0;
        } else if (responseCodeObject instanceof Integer) {
            return (Integer) responseCodeObject;
        } else if (responseCodeObject instanceof Long) {
            return (int) (long) (Long) responseCodeObject;
        } else {
            throw new RuntimeException("Unexpected type for intent response code: " + responseCodeObject.getClass().getName());
        }
    }
}
