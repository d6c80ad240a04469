// Stand-in for the Zendesk SDK's ZendeskConfig: keeps the identity and ticket fields it was given and logs them.
package com.zendesk.sdk.network.impl;

import android.util.Log;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;

import java.util.List;

public enum ZendeskConfig {
    INSTANCE;

    public Identity identity;
    public List<CustomField> customFields;

    public void setIdentity(Identity identity) {
        this.identity = identity;
        Log.i("Zendesk", "identity: " + identity);
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
        Log.i("Zendesk", "custom fields: " + customFields);
    }
}
