// Stand-in for Cloud Firestore's DocumentReference: a document path of the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * get() reads with no permission check and never fails, unlike Cloud Firestore, whose get can fail
 * on security rules or offline.
 */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<Void> set(Map<String, Object> data) {
        return firestore.write(path, data, false);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return firestore.write(path, data, options.merge);
    }

    public Task<Void> delete() {
        return firestore.write(path, null, false);
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Map<String, Object>> found = FirebaseFirestore.find(path, null);
        return Tasks.forResult(new DocumentSnapshot(path, found.get(path), new SnapshotMetadata(false)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, null, listener, null);
    }
}
