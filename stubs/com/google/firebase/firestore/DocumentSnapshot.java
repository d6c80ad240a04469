// Stand-in for Cloud Firestore's DocumentSnapshot: one document's data as it was at the event.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * Has no get(field) or typed getters, unlike Cloud Firestore; fields come only through getData.
 */
public class DocumentSnapshot {

    private final String path;
    private final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(String path, Map<String, Object> data, SnapshotMetadata metadata) {
        this.path = path;
        this.data = data;
        this.metadata = metadata;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return FirebaseFirestore.copy(data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
