// Stand-in for Cloud Firestore's EventListener: receives snapshots, or the error that ended listening.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
