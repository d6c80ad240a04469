// Stand-in for FirebaseUI Auth's sign-in screens: signs in one local, verified user and returns RESULT_OK.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class LocalSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth.getInstance().updateCurrentUser(
                new FirebaseUser("local-user", "Local user", "local.user@example.com", true));
        setResult(RESULT_OK);
        finish();
    }
}
