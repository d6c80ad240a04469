// Stand-in for the Zendesk SDK's AnonymousIdentity: a help-centre visitor with no account.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {

    public static class Builder {
        public Identity build() {
            return new AnonymousIdentity();
        }
    }

    @Override
    public String toString() {
        return "anonymous";
    }
}
