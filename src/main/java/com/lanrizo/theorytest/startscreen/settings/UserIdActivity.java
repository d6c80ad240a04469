/*
 * Shows the current Firebase user's uid in an EditText, reached by long-pressing the account title
 * in AccountStatusActivity. Without a signed-in user, a fixed placeholder text is shown instead.
 */
package com.lanrizo.theorytest.startscreen.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.lanrizo.theorytest.AppResourceIds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class UserIdActivity extends AppCompatActivity {

    private EditText userIdEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResourceIds.LayoutRes.activity_user_id);

        userIdEditText = findViewById(AppResourceIds.IdRes.user_id_edittext);

        // The user is read once in onCreate, so a sign-in change while this screen is open is not
        // shown.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            String uid = user.getUid();
            userIdEditText.setText(uid);
        } else {
            userIdEditText.setText("currentUser is null");
        }
    }
}
