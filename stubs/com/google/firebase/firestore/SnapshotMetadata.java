// Stand-in for Cloud Firestore's SnapshotMetadata: whether the event comes from this client's own writes.
package com.google.firebase.firestore;

public class SnapshotMetadata {

    private final boolean pendingWrites;

    SnapshotMetadata(boolean pendingWrites) {
        this.pendingWrites = pendingWrites;
    }

    public boolean hasPendingWrites() {
        return pendingWrites;
    }
}
