// Stand-in for Cloud Firestore (FirebaseFirestore): one in-process store of documents shared by every client that
// getInstance() returns; writes apply at once, listeners hear of each change on the main thread, and a client's
// own writes reach its listeners marked as pending writes. Rule: users/{uid}/... is writable by that user only.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike Cloud Firestore, getInstance gives a new client on each call, where Firestore returns one
 * shared instance. clearPersistence here wipes every document and listener, where Firestore clears
 * only the local cache and only while the instance is not running. Reads go unchecked, writes are
 * checked only against the users rule, and each write is applied to the store before the call
 * returns.
 */
public class FirebaseFirestore {

    /** Document path to data, for every client in this process. */
    private static final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private static final List<Listener> listeners = new ArrayList<>();

    /** Each call is a new client of the one shared store, as another device would be. */
    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore();
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Empties the shared store and drops its listeners. */
    public Task<Void> clearPersistence() {
        documents.clear();
        for (Listener listener : listeners) listener.removed = true;
        listeners.clear();
        return Tasks.forResult(null);
    }

    Task<Void> write(String path, Map<String, Object> data, boolean merge) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String[] segments = path.split("/");
        if (segments[0].equals("users") && (user == null || !segments[1].equals(user.getUid()))) {
            return Tasks.forException(new FirebaseFirestoreException("Missing or insufficient permissions.",
                    FirebaseFirestoreException.Code.PERMISSION_DENIED));
        }
        Map<String, Object> value = copy(data);
        Map<String, Object> old = documents.get(path);
        if (merge && old != null) value = merge(copy(old), value);
        if (value == null) documents.remove(path);
        else documents.put(path, value);
        for (Listener listener : new ArrayList<>(listeners)) listener.update(this, false);
        return Tasks.forResult(null);
    }

    Listener listen(String path, Map<String, Object> filters, EventListener<DocumentSnapshot> documentListener,
                    EventListener<QuerySnapshot> queryListener) {
        Listener listener = new Listener(this, path, filters, documentListener, queryListener);
        listeners.add(listener);
        listener.update(this, true);
        return listener;
    }

    /** The document at path (filters null), or the documents of the collection at path that match the filters. */
    static Map<String, Map<String, Object>> find(String path, Map<String, Object> filters) {
        Map<String, Map<String, Object>> found = new TreeMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String docPath = entry.getKey();
            boolean match;
            if (filters == null) {
                match = docPath.equals(path);
            } else {
                match = docPath.startsWith(path + "/") && docPath.indexOf('/', path.length() + 1) < 0;
                for (Map.Entry<String, Object> filter : filters.entrySet()) {
                    Object value = entry.getValue().get(filter.getKey());
                    match &= value != null && value.equals(filter.getValue());
                }
            }
            if (match) found.put(docPath, entry.getValue());
        }
        return found;
    }

    /** A deep copy holding numbers as Firestore does: whole numbers as Long, others as Double. */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        Object result = value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            result = ((Number) value).longValue();
        } else if (value instanceof Float) {
            result = ((Float) value).doubleValue();
        } else if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            result = map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copy(item));
            result = list;
        }
        return (T) result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object old = target.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
        return target;
    }

    private static class Listener implements ListenerRegistration {
        private final FirebaseFirestore client;
        private final String path;
        private final Map<String, Object> filters;
        private final EventListener<DocumentSnapshot> documentListener;
        private final EventListener<QuerySnapshot> queryListener;
        private Map<String, Map<String, Object>> seen = new TreeMap<>();
        private boolean removed;

        Listener(FirebaseFirestore client, String path, Map<String, Object> filters,
                 EventListener<DocumentSnapshot> documentListener, EventListener<QuerySnapshot> queryListener) {
            this.client = client;
            this.path = path;
            this.filters = filters;
            this.documentListener = documentListener;
            this.queryListener = queryListener;
        }

        /** Works out what changed since the last event and posts the next event, if any. */
        void update(FirebaseFirestore writer, boolean initial) {
            Map<String, Map<String, Object>> current = find(path, filters);
            SnapshotMetadata metadata = new SnapshotMetadata(!initial && writer == client);
            List<DocumentChange> changes = new ArrayList<>();
            List<DocumentSnapshot> documents = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : current.entrySet()) {
                DocumentSnapshot document = new DocumentSnapshot(entry.getKey(), entry.getValue(), metadata);
                documents.add(document);
                Map<String, Object> before = seen.get(entry.getKey());
                if (before == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                } else if (!before.equals(entry.getValue())) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
                }
            }
            for (Map.Entry<String, Map<String, Object>> entry : seen.entrySet()) {
                if (!current.containsKey(entry.getKey())) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                            new DocumentSnapshot(entry.getKey(), entry.getValue(), metadata)));
                }
            }
            if (!initial && changes.isEmpty()) return;
            seen = current;
            final DocumentSnapshot document = documents.isEmpty()
                    ? new DocumentSnapshot(path, null, metadata) : documents.get(0);
            final QuerySnapshot query = new QuerySnapshot(documents, changes, metadata);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (removed) return;
                    if (documentListener != null) documentListener.onEvent(document, null);
                    else queryListener.onEvent(query, null);
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            listeners.remove(this);
        }
    }
}
