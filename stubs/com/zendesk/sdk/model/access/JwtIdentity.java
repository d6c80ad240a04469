// Stand-in for the Zendesk SDK's JwtIdentity: a help-centre visitor known by a signed-in user's token.
package com.zendesk.sdk.model.access;

public class JwtIdentity implements Identity {

    public final String token;

    public JwtIdentity(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "jwt:" + token;
    }
}
