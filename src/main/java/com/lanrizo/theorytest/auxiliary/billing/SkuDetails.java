/*
 * Holds one product's SKU, type, price, micro-amount, currency, title and description, filled from
 * a billing service JSON string or from an Amazon Product, so both stores yield the same record.
 * Every field is final and set once by a constructor. The record travels through Parcel, where the
 * private constructor reads fields in the same order writeToParcel writes them.
 */
package com.lanrizo.theorytest.auxiliary.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.device.iap.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compiled SKU detailing information
 * Used for both Google Play and Amazon IAP
 */
public class SkuDetails implements Parcelable {
    private final String sku;
    public String getSku() { return sku; }

    private final String type;

    private final String price;
    public String getPrice() { return price; }

    private final long priceAmountMicros;
    public long getPriceAmountMicros() { return priceAmountMicros; }

    private final String currencyCode;
    public String getCurrencyCode() { return currencyCode; }

    private final String title;

    private final String description;

    /**
     * Construct from JSON object
     *
     * @param jsonString String of JSON object containing SKU details
     * @throws JSONException if the string is not valid JSON
     */
    public SkuDetails(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        // Each opt call returns "" or 0 for a missing key, so only malformed JSON throws; for
        // example {"productId":"x"} gives sku "x", price "" and priceAmountMicros 0.
        sku = jsonObject.optString("productId");
        type = jsonObject.optString("type");
        price = jsonObject.optString("price");
        priceAmountMicros = jsonObject.optLong("price_amount_micros");
        currencyCode = jsonObject.optString("price_currency_code");
        title = jsonObject.optString("title");
        description = jsonObject.optString("description");
    }

    /**
     * Construct from Amazon product object
     *
     * @param product Amazon product object
     */
    public SkuDetails(Product product) {
        sku = product.getSku();
        // ENTITLED and CONSUMABLE both map to "inapp" and SUBSCRIPTION to "subs", so the type
        // matches what the JSON constructor reads; anything else becomes "unknown".
        switch (product.getProductType()) {
            case ENTITLED:
            case CONSUMABLE:
                type = "inapp";
                break;
            case SUBSCRIPTION:
                type = "subs";
                break;
            default:
                type = "unknown";
                break;
        }
        price = product.getPrice();
        // The Amazon path fills no micro-amount and sets a fixed currency whatever the product is;
        // only the price string comes from the product.
        priceAmountMicros = 0;
        currencyCode = "GBP";
        title = product.getTitle();
        description = product.getDescription();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and a long, with no file descriptors.
        return 0;
    }

    /**
     * The read order must match writeToParcel exactly; reordering either side would silently
     * assign values to the wrong fields.
     */
    private SkuDetails(Parcel myParcel) {
        sku = myParcel.readString();
        type = myParcel.readString();
        price = myParcel.readString();
        priceAmountMicros = myParcel.readLong();
        currencyCode = myParcel.readString();
        title = myParcel.readString();
        description = myParcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sku);
        dest.writeString(type);
        dest.writeString(price);
        dest.writeLong(priceAmountMicros);
        dest.writeString(currencyCode);
        dest.writeString(title);
        dest.writeString(description);
    }

    /**
     * Parcelable Creator Class
     */
    public static final Creator<SkuDetails> CREATOR = new Creator<SkuDetails>() {

        // Parcel uses CREATOR to rebuild records written by writeToParcel.
        public SkuDetails createFromParcel(Parcel myParcel) {
            return new SkuDetails(myParcel);
        }

        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };
}
