// Stand-in for Firebase Authentication's FirebaseUser: a local account; its ID token is an unsigned JWT of its uid and e-mail.
package com.google.firebase.auth;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.Charset;

/**
 * Unlike Firebase, getIdToken ignores forceRefresh and returns an unsigned token with no expiry,
 * and sendEmailVerification only logs.
 */
public class FirebaseUser {

    private final String uid;
    private final String displayName;
    private final String email;
    private final boolean emailVerified;

    public FirebaseUser(String uid, String displayName, String email, boolean emailVerified) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        Log.i("FirebaseAuth", "verification e-mail to " + email);
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        String token = encode("{\"alg\":\"none\"}") + "."
                + encode("{\"sub\":\"" + uid + "\",\"email\":\"" + email + "\"}") + ".";
        return Tasks.forResult(new GetTokenResult(token));
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
