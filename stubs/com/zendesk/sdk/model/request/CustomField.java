// Stand-in for the Zendesk SDK's CustomField: one ticket field id with its value.
package com.zendesk.sdk.model.request;

public class CustomField {

    public final Long id;
    public final String value;

    public CustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public String toString() {
        return id + "=" + value;
    }
}
