// Stand-in for Cloud Firestore's Query: the documents of one collection whose fields equal the given values.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {

    final FirebaseFirestore firestore;
    final String path;
    private final Map<String, Object> filters;

    Query(FirebaseFirestore firestore, String path, Map<String, Object> filters) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new TreeMap<>(filters);
        more.put(field, FirebaseFirestore.copy(value));
        return new Query(firestore, path, more);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(path, filters, null, listener);
    }

    /**
     * The task returned here is already complete with the matching documents, while the real get()
     * completes its task later, after the read.
     */
    public Task<QuerySnapshot> get() {
        SnapshotMetadata metadata = new SnapshotMetadata(false);
        List<DocumentSnapshot> documents = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : FirebaseFirestore.find(path, filters).entrySet()) {
            DocumentSnapshot document = new DocumentSnapshot(entry.getKey(), entry.getValue(), metadata);
            documents.add(document);
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
        }
        return Tasks.forResult(new QuerySnapshot(documents, changes, metadata));
    }
}
