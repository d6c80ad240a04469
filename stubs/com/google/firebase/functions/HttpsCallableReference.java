// Stand-in for Firebase Cloud Functions' HttpsCallableReference: the two functions the app calls, done on the Firestore
// stand-in for the signed-in user. "resetStatistics" and "resetFlags" take a map {"db", "time": Apple seconds} and write
// the time to users/{uid}/apps/ttUK as adi.lastReset and adi.lastFlagReset; "resetStatistics" also deletes the user's
// TestLogs of that db whose date is at or before the time. The result data is the time as a String.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return Tasks.forException(new IllegalStateException("UNAUTHENTICATED: " + name));
        String field = name.equals("resetStatistics") ? "lastReset" : name.equals("resetFlags") ? "lastFlagReset" : null;
        if (field == null) return Tasks.forException(new IllegalArgumentException("NOT_FOUND: " + name));

        final long time = ((Number) ((Map<?, ?>) data).get("time")).longValue();
        Map<String, Object> adi = new HashMap<>();
        adi.put(field, time);
        Map<String, Object> settings = new HashMap<>();
        settings.put("adi", adi);
        DocumentReference app = FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                .collection("apps").document("ttUK");
        if (field.equals("lastReset")) {
            CollectionReference logs = app.collection("TestLogs");
            Object db = ((Map<?, ?>) data).get("db");
            for (DocumentSnapshot log : logs.whereEqualTo("db", db).get().getResult().getDocuments()) {
                if (((Number) log.getData().get("date")).longValue() <= time) logs.document(log.getId()).delete();
            }
        }
        return app.set(settings, SetOptions.merge())
                .continueWith(new Continuation<Void, HttpsCallableResult>() {
                    @Override
                    public HttpsCallableResult then(Task<Void> task) {
                        task.getResult();
                        return new HttpsCallableResult(String.valueOf(time));
                    }
                });
    }
}
