/*
 * Keeps local state (the app_settings preferences, TheoryDatabase and HptDatabaseHelper) in
 * two-way sync with Firestore under users/{uid}/apps/ttUK and the top-level purchases collection.
 * startSync registers up to four snapshot listeners that pull remote settings, flags, test logs
 * and purchases into the local stores. syncAll pushes local rows whose needs-upload mark is set,
 * and each mark is cleared when its write succeeds or is refused with PERMISSION_DENIED. Most
 * remote-to-local merges take a value only when it is newer or larger than the local one. The four
 * listener handles are fields, and startSync calls stopListeners first, so repeated starts replace
 * the listeners rather than adding to them.
 */
package com.lanrizo.theorytest.startscreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrizo.hptlibrary.db.HptDatabaseHelper;
import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.db.FlaggedQuestion;
import com.lanrizo.theorytest.db.LearningResult;
import com.lanrizo.theorytest.db.OwnedItem;
import com.lanrizo.theorytest.db.TestAttempt;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

    public class SettingsSyncManager {

        private Context context;
        private FirebaseFirestore firestore;
        /**
         * Opened once in the constructor for the bank chosen by are_primary_categories_chosen, so
         * a later change of that preference is not seen by this instance.
         */
        private TheoryDatabase database;
        private HptDatabaseHelper hptDatabase;
        private SharedPreferences prefs;

        /**
         * Reads the bank choice before creating TheoryDatabase, so the database matches the bank
         * picked in ChooseQuestionBankDialog, defaulting to primary when the key is unset. The
         * sharing-link request started here completes asynchronously, after the constructor
         * returns.
         */
        public SettingsSyncManager(Context context, FirebaseFirestore firestore) {
            this.context = context;
            this.firestore = firestore;
            prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            boolean areCategoriesPrimary = prefs.getBoolean("are_primary_categories_chosen", true);
            database = new TheoryDatabase(context, areCategoriesPrimary);
            hptDatabase = new HptDatabaseHelper(context);

            // Updates the sharing URL in the local preferences.
            createSharingUrl(context, prefs);
        }

        /**
         * Handles for the active snapshot listeners, null when not registered. purchasesListener
         * also stays null when startSync finds all content already unlocked.
         */
        private ListenerRegistration settingsListener;
        private ListenerRegistration flagsListener;
        private ListenerRegistration testLogsListener;
        private ListenerRegistration purchasesListener;

        /**
         * Starts listeners for data changes.
         */
        public void startSync() {
            // Stop listeners if they had been started earlier.
            stopListeners();
            // If the user is not logged in, then the user profile on the server is not accessible,
            // and there is nothing we can do.
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // With no signed-in user nothing is registered, and the handle fields remain null
            // after the stopListeners call above.
            if (user == null) return;
            final String uid = user.getUid();

            // Listen for changes to the app settings the user has made.
            settingsListener = firestore.collection("users").document(uid).collection("apps").document("ttUK")
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                            // Firestore delivers no further events to a listener after an error,
                            // so syncing of this document stops until startSync runs again.
                            if (e != null) {
                                AppHelper.appendLog(context, "(Settings) Listen failed: " + e);
                                Log.w("firestore_tag", "(Settings) Listen failed.", e);
                                return;
                            }
                            // Only existing documents are applied.
                            if (documentSnapshot == null || !documentSnapshot.exists()) return;
                            // Snapshots that still carry this device's own unconfirmed writes are
                            // skipped, so local changes are not read back as if they came from
                            // another device.
                            if (documentSnapshot.getMetadata().hasPendingWrites()) return;
                            // Check for changes to the app settings.
                            applyRemoteSettings(documentSnapshot);
                            // Upload the local settings if they still need it.
                            uploadAppSettings(uid);
                            // Recorded on every applied snapshot, whether or not anything changed
                            // locally.
                            updateLastSyncTime();
                        }
                    });

            // Listen for flags set or cleared on other devices.
            flagsListener = firestore.collection("users").document(uid).collection("apps").document("ttUK")
                    .collection("FlagInfo").whereEqualTo("db", "adi").whereEqualTo("v", 1)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                            if (e != null) {
                                AppHelper.appendLog(context, "(Flags) Listen failed: " + e);
                                Log.w("firestore_tag", "(Flags) Listen failed.", e);
                                return;
                            }
                            // Same filter as the settings listener: events caused by this device's
                            // pending writes are ignored.
                            if (snapshots.getMetadata().hasPendingWrites()) return;
                            // First pass collects the ids of added or modified flag documents.
                            // Removed documents are ignored, so deleting a remote flag document
                            // never unflags a local question.
                            List<String> flagIds = new ArrayList<>();
                            for (DocumentChange docChange : snapshots.getDocumentChanges()) {
                                switch (docChange.getType()) {
                                    case ADDED:
                                    case MODIFIED:
                                        flagIds.add( docChange.getDocument().getId() );
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Returning here matters: with no ids the builder would end as
                            // accepted_id IN ( and the bracket replacement below would turn it
                            // into accepted_id IN ), which is not a valid selection.
                            if (flagIds.isEmpty()) return;
                            StringBuilder selectionBuilder = new StringBuilder();
                            selectionBuilder.append("accepted_id").append(" IN (");
                            for (int i = 0; i < flagIds.size(); i++) {
                                String id = flagIds.get(i);
                                // Each id is appended as a quoted, escaped SQL literal. For
                                // example, ids a and b'c give accepted_id IN ('a','b''c', at this
                                // point.
                                DatabaseUtils.appendEscapedSQLString(selectionBuilder, id);
                                selectionBuilder.append(',');
                            }
                            // Replaces the trailing comma with the closing bracket, so accepted_id
                            // IN ('a','b', becomes accepted_id IN ('a','b').
                            selectionBuilder.replace(selectionBuilder.length() - 1,
                                    selectionBuilder.length(), ")");
                            // Keyed by accepted_id, the same value uploadFlagInfo uses as the
                            // document id; remote ids with no local question are absent and are
                            // skipped below.
                            HashMap<String, FlaggedQuestion> flagInfos =
                                    database.getFlaggedQuestions(selectionBuilder.toString());
                            // Second pass walks the same changes again, now with the local rows
                            // loaded in a single query.
                            for (DocumentChange docChange : snapshots.getDocumentChanges()) {
                                switch (docChange.getType()) {
                                    case ADDED:
                                    case MODIFIED:
                                        String id = docChange.getDocument().getId();
                                        Map<String, Object> data = docChange.getDocument().getData();
                                        long date = ((Number) data.get("date")).longValue();
                                        if (flagInfos.containsKey(id)) {
                                            FlaggedQuestion fq = flagInfos.get(id);
                                            // The newer date wins: the remote flag overwrites the
                                            // local one only when its date is strictly later.
                                            // Equal dates leave the row unchanged, so this
                                            // device's own upload arriving back has no effect.
                                            if (date > fq.getDate()) {
                                                boolean flagged = (boolean) data.get("flagged");
                                                database.setFlag(fq.getId(), flagged, date, false);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            updateLastSyncTime();
                        }
                    });

            // Test logs from the server whose dates do not exist in the local database are
            // inserted as new entries, together with their answers.
            testLogsListener = firestore.collection("users").document(uid).collection("apps").document("ttUK")
                    .collection("TestLogs").whereEqualTo("db", "adi").whereEqualTo("v", 1)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                            if (e != null) {
                                AppHelper.appendLog(context, "(Tests) Listen failed: " + e);
                                Log.w("firestore_tag", "(Tests) Listen failed.", e);
                                return;
                            }
                            // Own pending writes are skipped here too, so tests inserted locally
                            // are not processed as remote ones.
                            if (snapshots.getMetadata().hasPendingWrites()) return;
                            // Set when any answers are inserted, so counts are recomputed once
                            // after the loop rather than once per test.
                            boolean needUpdateCorrectAttempts = false;
                            // Tests are matched across devices by date alone: the document id is
                            // the date, and a local test with that date counts as already present.
                            List<Long> dates = database.listTestDates();
                            for (DocumentChange docChange : snapshots.getDocumentChanges()) {
                                switch (docChange.getType()) {
                                    // Only ADDED changes are handled, so edits to a remote test
                                    // that already exists locally are not merged.
                                    case ADDED:
                                        String dateString = docChange.getDocument().getId();
                                        Number number = null;
                                        try {
                                            // Reverses the String.valueOf(date) naming used in
                                            // uploadTestLogs, turning a document id such as 1700
                                            // back into the long 1700.
                                            number = NumberFormat.getInstance().parse(dateString);
                                        } catch (ParseException e1) {
                                            e1.printStackTrace();
                                        }
                                        long date = number.longValue();
                                        // Only dates missing from the local list are inserted, so
                                        // receiving the same snapshot again adds no duplicate
                                        // tests.
                                        if (!dates.contains(date)) {
                                            // Insert a new record into the local database.
                                            Map<String, Object> data = docChange.getDocument().getData();
                                            long duration = ((Number) data.get("duration")).longValue();
                                            boolean isMock = (boolean) data.get("isMock");
                                            double result = (double) data.get("result");
                                            long vehicleIndex = (Long) data.get("vehicleIndex");
                                            long rowId = database.insertTestLog(date, duration, isMock,
                                                    result, vehicleIndex, false);
                                            // Answers are attached only when insertTestLog returns
                                            // a positive row id, and only when the questions map
                                            // is non-empty; uploadTestLogs sends an empty map for
                                            // a test with no logged answers.
                                            if (rowId > 0) {
                                                Map answers = (Map) data.get("questions");
                                                if (!answers.isEmpty()) {
                                                    database.insertAnswerLogs(answers, date);
                                                    needUpdateCorrectAttempts = true;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Correct-attempt counts are derived from the answer logs, so they are
                            // rebuilt once after all new answers are in.
                            if (needUpdateCorrectAttempts) {
                                database.updateCorrectAttemptsFromLogs();
                            }
                            updateLastSyncTime();
                        }
                    });

            // Purchases are only listened for while some content is still locked.
            boolean updateAdditionalContent = !AppHelper.isAllContentUnlocked(database)
                    || !AppHelper.isPurchaseComplete(hptDatabase);
            // Checked once per startSync: when both the category content and the purchase in
            // hptDatabase are complete, no purchases listener is registered until a later
            // startSync finds something locked again.
            if (updateAdditionalContent) {
                // Purchases are stored in a top-level collection and filtered by the user field,
                // which uploadPurchases sets to the uid.
                purchasesListener = firestore.collection("purchases").whereEqualTo("user", user.getUid()).addSnapshotListener(
                        new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                                if (e != null) {
                                    AppHelper.appendLog(context, "(Owned items) Listen failed: " + e);
                                    Log.w("firestore_tag", "(Owned items) Listen failed.", e);
                                    return;
                                }
                                if (snapshots.getMetadata().hasPendingWrites()) return;
                                for (DocumentChange docChange : snapshots.getDocumentChanges()) {
                                    switch (docChange.getType()) {
                                        case ADDED:
                                            Map<String, Object> data = docChange.getDocument().getData();
                                            String name = (String) data.get("name");
                                            String uniqueId = (String) data.get("uniqueID");
                                            String user = (String) data.get("user");

                                            // A purchase named adi unlocks the primary categories
                                            // and, when the database has them, the secondary ones
                                            // too; the isAllContentUnlocked check skips this once
                                            // everything is open.
                                            if (!AppHelper.isAllContentUnlocked(database)
                                                    && TextUtils.equals(name, "adi")) {
                                                database.unlockCategories(true);
                                                if (database.hasSecondaryCategories()) {
                                                    database.unlockCategories(false);
                                                }
                                            }
                                            // A purchase named allHPT unlocks every video in
                                            // hptDatabase, unless isPurchaseComplete already
                                            // reports it done.
                                            if (TextUtils.equals(name, "allHPT")
                                                    && !AppHelper.isPurchaseComplete(hptDatabase)) {
                                                hptDatabase.unlockAllVideos();
                                            }

                                            // Removes the google_ prefix that uploadPurchases
                                            // adds, so google_abc is stored locally as abc.
                                            uniqueId = uniqueId.replace("google_", "");
                                            // Owned items are matched by name only, so a second
                                            // purchase with the same name but another id is not
                                            // recorded again.
                                            if (!database.ownedItemExists(name)) {
                                                database.insertOwnedItem(name, uniqueId, user, false);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Recorded even when no ADDED change was present in the event.
                                updateLastSyncTime();
                            }
                        }
                );
            }
        }

        /**
         * Removes each registered listener and nulls its field, so calling it twice, or before
         * startSync, is harmless.
         */
        public void stopListeners() {
            if (settingsListener != null) {
                settingsListener.remove();
                settingsListener = null;
            }
            if (flagsListener != null) {
                flagsListener.remove();
                flagsListener = null;
            }
            if (testLogsListener != null) {
                testLogsListener.remove();
                testLogsListener = null;
            }
            if (purchasesListener != null) {
                purchasesListener.remove();
                purchasesListener = null;
            }
        }

        /**
         * Stores the current wall-clock time in milliseconds; it is refreshed by every applied
         * listener event and every upload whose pending mark gets cleared.
         */
        private void updateLastSyncTime() {
            long now = System.currentTimeMillis();
            prefs.edit().putLong("last_sync_update_time", now).apply();
        }

        /**
         * Callers pass an existing document (the settings listener filters out missing ones before
         * calling). Each field is applied only when present. Referral count, reset times and maxV
         * are taken only when larger than the local values, while the four boolean tasks can only
         * be switched on from remote data, never off.
         */
        public void applyRemoteSettings(DocumentSnapshot documentSnapshot) {
            Map<String, Object> data = documentSnapshot.getData();

            if (data.containsKey("referralCount")) {
                long referralCount = (long) data.get("referralCount");
                if (referralCount > prefs.getLong("referral_count", 0)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("referral_count", referralCount)
                            .commit();
                    UnlockFullVersionFragment.applyReferralBonus(context, prefs);
                }
            }

            if (data.containsKey("adi")) {
                Map<String, Object> adiData = (Map<String, Object>) data.get("adi");
                if (adiData.containsKey("lastReset")) {
                    long lastResetTime = ((Number) adiData.get("lastReset")).longValue();
                    // A later reset from another device wipes local statistics. Counts are zeroed,
                    // logs before the reset time are deleted, and counts are rebuilt from the logs
                    // that remain. Example: local time 100, remote 200 deletes the logs before 200
                    // and stores 200, so a later snapshot still carrying 200 skips this block.
                    if (lastResetTime > prefs.getLong("statistics_last_reset_time", 0)) {
                        // Reset answers in the local database.
                        database.resetCorrectAttempts(true);
                        database.deleteTestLogsBefore(lastResetTime);
                        database.deleteQuestionLogsBefore(lastResetTime);
                        database.updateCorrectAttemptsFromLogs();
                        // Reset HPT statistics.
                        hptDatabase.resetUserScores();
                        // Record the last reset information in preferences.
                        prefs.edit().putLong("statistics_last_reset_time", lastResetTime).apply();
                    }
                }
                if (adiData.containsKey("lastFlagReset")) {
                    long lastFlagResetTime = ((Number) adiData.get("lastFlagReset")).longValue();
                    // Same newer-only rule as the statistics reset; storing the reset time keeps
                    // the same reset from running twice.
                    if (lastFlagResetTime > prefs.getLong("flags_last_reset_time", 0)) {
                        database.resetFlagsBefore(prefs, lastFlagResetTime);
                        prefs.edit().putLong("flags_last_reset_time", lastFlagResetTime).apply();
                    }
                }
                if (adiData.containsKey("sharingURL")) {
                    String sharingURL = (String) adiData.get("sharingURL");
                    // An empty remote URL is ignored, so it never clears a link already stored
                    // locally.
                    if (!TextUtils.isEmpty(sharingURL)) {
                        prefs.edit().putString("sharing_url", sharingURL).apply();
                    }
                }
            }

            if (data.containsKey("fbLike") && (boolean) data.get("fbLike")) {
                UnlockFullVersionFragment.markFacebookLikeDone(context, prefs, false);
            }
            if (data.containsKey("fbShare") && (boolean) data.get("fbShare")) {
                UnlockFullVersionFragment.markFacebookShareDone(context, prefs, false);
            }
            if (data.containsKey("rated") && (boolean) data.get("rated")) {
                UnlockFullVersionFragment.markRateDone(context, prefs, false);
            }
            if (data.containsKey("newsletter") && (boolean) data.get("newsletter")) {
                UnlockFullVersionFragment.markSubscribeDone(context, prefs, false);
            }
            // maxV only ever rises locally; the default of 1 matches the v value every upload in
            // this class writes.
            if (data.containsKey("maxV")) {
                int maxV = ((Long) data.get("maxV")).intValue();
                if (maxV > prefs.getInt("max_firestore_version", 1)) {
                    prefs.edit().putInt("max_firestore_version", maxV).apply();
                }
            }
        }

        /**
         * Each upload starts its own asynchronous writes, and none waits for another.
         * uploadPurchases reads the current user again and also requires a verified email.
         */
        public void syncAll() {
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) return;
            String uid = user.getUid();
            uploadAppSettings(uid);
            uploadFlagInfo(uid);
            uploadTestLogs(uid);
            uploadPurchases();
        }

        /**
         * Gated by app_settings_need_upload, which defaults to true so the first run uploads once.
         * A successful write clears it, and createSharingUrl sets it again when a new short link
         * arrives.
         */
        public void uploadAppSettings(String uid) {
            // Upload app settings only if they need to be synced.
            if (prefs.getBoolean("app_settings_need_upload", true)) {
                // Rebuilds the settings document from preferences. merge() writes only the keys
                // present, so leaving out sharingURL when it is empty keeps any remote value.
                Map<String, Object> data = new HashMap<>();
                data.put("referralCount", prefs.getLong("referral_count", 0));
                long lastResetTime = prefs.getLong("statistics_last_reset_time", 0);
                long lastFlagResetTime = prefs.getLong("flags_last_reset_time", 0);
                String sharingUrl = prefs.getString("sharing_url", null);
                Map<String, Object> adiData = new HashMap<>();
                adiData.put("lastReset", lastResetTime);
                adiData.put("lastFlagReset", lastFlagResetTime);
                if (!TextUtils.isEmpty(sharingUrl)) {
                    adiData.put("sharingURL", sharingUrl);
                }
                data.put("adi", adiData);

                data.put("fbLike", prefs.getBoolean("like_us_on_facebook_done", false));
                data.put("fbShare", prefs.getBoolean("sharing_on_facebook_done", false));
                data.put("rated", prefs.getBoolean("rate_done", false));
                data.put("newsletter", prefs.getBoolean("subscribe_done", false));
                int maxV = prefs.getInt("max_firestore_version", 1);
                // Sends at least 1, so a stored 0 is uploaded as 1.
                data.put("maxV", 1 > maxV ? 1 : maxV);

                firestore.collection("users")
                        .document(uid)
                        .collection("apps")
                        .document("ttUK")
                        .set(data, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // The flag is cleared only on success; after a failure it stays
                                // set and the next call uploads again.
                                prefs.edit().putBoolean("app_settings_need_upload", false).commit();
                                updateLastSyncTime();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                AppHelper.appendLog(context, "syncAppSettings() failed. " + e);
                                Log.w("firestore_tag", "syncAppSettings() failed.", e);
                            }
                        });
            }
        }

        /**
         * Writes one document per pending flag, named by the question's accepted_id, which the
         * flags listener on other devices matches. The pending mark is cleared on success and also
         * on PERMISSION_DENIED, so a write the server refuses is dropped rather than sent again on
         * every later sync.
         */
        public void uploadFlagInfo(String uid) {
            HashMap<String, FlaggedQuestion> flagInfos =
                    database.getFlaggedQuestionsNeedingUpload();
            for (Map.Entry<String, FlaggedQuestion> entry : flagInfos.entrySet()) {
                final FlaggedQuestion fq = entry.getValue();
                Map<String, Object> data = new HashMap<>();
                data.put("flagged", fq.isFlagged());
                data.put("date", fq.getDate());
                data.put("db", "adi");
                // db and v match the whereEqualTo filters of the flags listener; a document
                // without them would never reach other devices.
                data.put("v", 1);
                firestore.collection("users")
                        .document(uid)
                        .collection("apps")
                        .document("ttUK")
                        .collection("FlagInfo")
                        .document(fq.getAcceptedId())
                        .set(data, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                database.setFlagNeedsUpload(fq.getId(), false);
                                updateLastSyncTime();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                if (e instanceof FirebaseFirestoreException
                                        && ((FirebaseFirestoreException)e).getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED
                                ) {
                                    // Any other failure leaves the mark set, so the flag is
                                    // uploaded again on the next call.
                                    database.setFlagNeedsUpload(fq.getId(), false);
                                    updateLastSyncTime();
                                }
                                AppHelper.appendLog(context, "syncFlagInfo() failed (" + fq.getAcceptedId() + "). " + e);
                                Log.w("firestore_tag", "syncFlagInfo() failed (" + fq.getAcceptedId() + ")", e);
                            }
                        });
            }
        }

        public void uploadTestLogs(String uid) {
            List<TestAttempt> attempts = database.listUploadPendingTests();
            // Skipped when nothing is pending, which also keeps the selection from becoming date
            // IN ).
            if (attempts.size() > 0) {
                StringBuilder selectionBuilder = new StringBuilder();
                // Fetches the answer logs of all pending tests in one query, for example dates 100
                // and 200 give date IN (100,200) after the bracket replacement.
                selectionBuilder.append("date").append(" IN (");
                for (int i = 0; i < attempts.size(); i++) {
                    selectionBuilder.append(attempts.get(i).getDate()).append(',');
                }
                selectionBuilder.replace(selectionBuilder.length() - 1,
                        selectionBuilder.length(), ")");
                HashMap<Long, List<LearningResult>> questionLogs =
                        database.groupQuestionLogsByDate(selectionBuilder.toString());
                for (final TestAttempt attempt : attempts) {
                    final long date = attempt.getDate();
                    // null when a test has no logged answers; it then uploads an empty questions
                    // map, which other devices skip when inserting answers.
                    List<LearningResult> answers = questionLogs.get(date);
                    Map<String, Object> data = new HashMap<>();
                    data.put("date", date);
                    data.put("duration", attempt.getDuration());
                    data.put("isMock", attempt.isMock());
                    data.put("result", attempt.getResult());
                    data.put("vehicleIndex", attempt.getVehicleIndex());
                    data.put("db", "adi");
                    data.put("v", 1);

                    Map questions = new HashMap<>();
                    if (answers != null) {
                        for (LearningResult result : answers) {
                            // Maps each question id to its result, the shape insertAnswerLogs
                            // receives from the test-log listener.
                            questions.put(result.getQuestionId(), result.getResult());
                        }
                    }
                    data.put("questions", questions);

                    firestore.collection("users")
                            .document(uid)
                            .collection("apps")
                            .document("ttUK")
                            .collection("TestLogs")
                            .document(String.valueOf(date))
                            .set(data, SetOptions.merge())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Clears the pending mark by row id, while the remote document
                                    // is named by date, the key the test-log listener uses to spot
                                    // duplicates.
                                    database.setTestUploadFlag(attempt.getId(), false);
                                    updateLastSyncTime();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    if (e instanceof FirebaseFirestoreException
                                            && ((FirebaseFirestoreException)e).getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED
                                            ) {
                                        // As with flags, a refused write is marked done rather
                                        // than retried, and other failures leave the test pending.
                                        database.setTestUploadFlag(attempt.getId(), false);
                                        updateLastSyncTime();
                                    }
                                    AppHelper.appendLog(context, "syncTestLogs() failed (" + date + "). " + e);
                                    Log.w("firestore_tag", "syncTestLogs() failed (" + date + ")", e);
                                }
                            });

                }
            }
        }

        public void uploadPurchases() {
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Without a signed-in user with a non-empty uid nothing is written, and the pending
            // items stay marked for a later call.
            if (user == null || TextUtils.isEmpty(user.getUid())) return;
            // An unverified email also leaves the items pending, to be tried again once the
            // address is verified.
            if (!user.isEmailVerified()) return;
            String uid = user.getUid();
            List<OwnedItem> items = database.getOwnedItemsNeedingUpload();
            if (items.size() > 0) {
                for (final OwnedItem item : items) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("name", item.getName());
                    // The google_ prefix is added here and removed again by the purchases
                    // listener.
                    data.put("uniqueID", "google_" + item.getUniqueId());
                    data.put("user", uid);

                    // Example: uniqueId abc gives document name_google_abc with uniqueID
                    // google_abc, so the same purchase always maps to the same document.
                    String docPath = "name_google_" + item.getUniqueId();
                    // set() without merge replaces the whole purchase document with these three
                    // fields.
                    firestore.collection("purchases").document(docPath)
                            .set(data)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    database.setOwnedItemUploadFlag(item.getId(), false);
                                    updateLastSyncTime();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    if (e instanceof FirebaseFirestoreException
                                            && ((FirebaseFirestoreException)e).getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED
                                            ) {
                                        // A refused write is marked uploaded like the flag and
                                        // test uploads; other failures keep the item pending.
                                        database.setOwnedItemUploadFlag(item.getId(), false);
                                        updateLastSyncTime();
                                    }
                                    AppHelper.appendLog(context, "syncFlagInfo() failed (" + item.getName() + "). " + e);
                                    Log.w("firestore_tag", "syncFlagInfo() failed (" + item.getName() + ")", e);
                                }
                            });
                }
            }
        }

        /**
         * Obtains the sharing URL from the Dynamic Links API and saves it to preferences.
         */
        public static void createSharingUrl(final Context context, final SharedPreferences prefs) {
            // Without a signed-in user no link is requested and any stored sharing_url is kept.
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) return;

            // The long link carries the user's uid as the referrer query parameter, so the
            // shortened link identifies who shared it.
            String referrerLink =
                    "https://www.referral-site.example/apps/driving-app/?referrer=" + user.getUid();

            Uri longLink = Uri.parse(referrerLink);
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(longLink)
                    .setDomainUriPrefix("https://share-links.example/adi")
                    .setAndroidParameters(
                            new DynamicLink.AndroidParameters.Builder("com.example.app.adi")
                                    .build())
                    .setIosParameters(
                            new DynamicLink.IosParameters.Builder("com.example.ios.adiTest")
                                    .setAppStoreId("YOUR_APP_STORE_ID")
                                    .build())
                    .setItunesConnectAnalyticsParameters(
                            new DynamicLink.ItunesConnectAnalyticsParameters.Builder()
                                    .setProviderToken("YOUR_ANALYTICS_ID")
                                    .setCampaignToken("Referral")
                                    .setAffiliateToken("YOUR_ANALYTICS_TOKEN")
                                    .build())
                    .buildShortDynamicLink(2)
                    .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(Task<ShortDynamicLink> task) {
                            // On success the short link replaces sharing_url and
                            // app_settings_need_upload is set, so the next uploadAppSettings sends
                            // the new link as adi.sharingURL.
                            if (task.isSuccessful()) {
                                ShortDynamicLink response = task.getResult();
                                Uri shortLink = response.getShortLink();
                                prefs.edit()
                                        .putString("sharing_url", shortLink.toString())
                                        .putBoolean("app_settings_need_upload", true)
                                        .apply();
                            } else {
                                Exception ex = task.getException();
                                // A failure is only logged; preferences are left as they were, so
                                // an earlier link stays in use.
                                if (ex != null) {
                                    AppHelper.appendLog(context, "buildShortDynamicLink(): " + ex);
                                    Log.w("firestore_tag", "buildShortDynamicLink().", ex);
                                    return;
                                }
                            }
                        }
                    });
        }
    }
