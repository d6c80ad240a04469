// Stand-in for the Zendesk SDK's SupportActivity (help centre): records that it was asked to show, and logs it.
package com.zendesk.sdk.support;

import android.content.Context;
import android.util.Log;

import com.zendesk.sdk.network.impl.ZendeskConfig;

public class SupportActivity {

    /** How many times the help centre was asked to show. */
    public static int timesShown;

    public static class Builder {
        public void show(Context context) {
            timesShown++;
            Log.i("Zendesk", "help centre shown for " + ZendeskConfig.INSTANCE.identity
                    + " with " + ZendeskConfig.INSTANCE.customFields);
        }
    }
}
