// Stand-in for Cloud Firestore's CollectionReference: a collection path of the in-process store.
package com.google.firebase.firestore;

import java.util.TreeMap;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, new TreeMap<String, Object>());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }
}
