// Stand-in for Cloud Firestore's QuerySnapshot: a query's documents and what changed since the last event.
package com.google.firebase.firestore;

import java.util.List;

/**
 * Unlike the real QuerySnapshot, this stub has no size(), isEmpty() or iteration over its
 * documents.
 */
public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> documentChanges;
    private final SnapshotMetadata metadata;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> documentChanges, SnapshotMetadata metadata) {
        this.documents = documents;
        this.documentChanges = documentChanges;
        this.metadata = metadata;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public List<DocumentChange> getDocumentChanges() {
        return documentChanges;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
