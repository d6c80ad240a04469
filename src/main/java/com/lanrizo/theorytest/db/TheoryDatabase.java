/*
 * Reads and writes the app's SQLite database of questions, answers, categories, case studies, test
 * logs, answer logs and owned items, which ships as an asset. The constructor binds an instance to
 * either the primary or the secondary category set by storing table, column and filter fragments
 * in fields; the instance queries concatenate those fragments into their SQL. The static helpers
 * take a SQLiteDatabase instead, so they also work without an instance. Questions load in two
 * steps: one query selects the questions and builds an accepted_id IN list, and a second query
 * attaches the matching answers. The sign-out reset methods empty tables and then refill them from
 * a cache copy of the asset, which is attached as a second database.
 */
package com.lanrizo.theorytest.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.lanrizo.theorytest.auxiliary.AppHelper;
import com.lanrizo.theorytest.case_studies.CaseStudiesQuestionsActivity;
import com.lanrizo.theorytest.case_studies.CaseStudy;
import com.lanrizo.theorytest.case_studies.CaseStudyQuestion;
import com.lanrizo.theorytest.db.dbassethelper.SQLiteAssetHelper;
import com.lanrizo.theorytest.mocktest.MockTestSummary;
import com.lanrizo.theorytest.practice.list.CategoryItem;
import com.lanrizo.theorytest.questions.Answer;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.startscreen.UnlockFullVersionFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An instance keeps the category set chosen at construction for its whole life; to work with the
 * other set, build a second instance with the other flag.
 */
public class TheoryDatabase extends SQLiteAssetHelper {

    private static final int DATABASE_VERSION = 8;

    /**
     * Opened writable in the constructor and used by every instance method; it is public, so
     * callers can also run their own statements on it.
     */
    public SQLiteDatabase database;

    private Context context;

    /**
     * Holds -1 until the constructor sets it from vehicleIndexFor; insertTestLogWithVehicle stores
     * it in test_logs and listMockTestLogs filters on it.
     */
    private int vehicleIndex = -1;

    /**
     * These strings are SQL fragments chosen by the constructor for the primary or secondary set
     * and pasted directly into queries, so any change must remain a valid table name, column name
     * or condition.
     */
    private String categoryTable = null;
    private String topicIndexColumn = null;
    private String validTopicFilter = null;
    private String categoryTopicColumn = null; //topic_index
    private String questionTopicColumn = null;
    private String categoryFilter = null;
    private String isPrimaryFilter = null;

    /**
     * Opened lazily by setCorrectAttempts on its first case-study write, then reused.
     */
    private SharedPreferences caseStudyPrefs;

    /**
     * Selects the category set for categoryCount, unlockedCategoryCount and
     * listAnsweredQuestionLogs; the other queries use the fragment fields set from the same flag.
     */
    private boolean isPrimary;

    /**
     * Runs arbitrary SQL and returns two slots. Slot 0 holds the result cursor, already moved to
     * its first row, when that cursor has at least one row, and null otherwise. Slot 1 holds a
     * one-column MatrixCursor containing either "Success" or the exception message. The caller
     * owns any cursors returned and must close them.
     */
    public ArrayList<Cursor> runRawQuery(String raw_sql_query){

        SQLiteDatabase db = getWritableDatabase();

        String[] columnNames = {"mesage"};
        MatrixCursor matrixCursor= new MatrixCursor(columnNames);
        // Both slots are filled with null first because set() on an empty ArrayList throws; this
        // lets each path below overwrite only the slot it needs.
        ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
        alc.add(null);alc.add(null);

        try {
            Cursor cursor = db.rawQuery(raw_sql_query, null);
            matrixCursor.addRow(new Object[] {"Success"});
            alc.set(1, matrixCursor);
            // A statement that yields no rows, such as an UPDATE or a SELECT that matches nothing,
            // closes its cursor here and leaves slot 0 null, so the caller sees only "Success".
            if (cursor != null && cursor.getCount()>0){
                alc.set(0, cursor);
                cursor.moveToFirst();
            } else if (cursor != null) {
                cursor.close();
            }
            return alc;
        } catch(SQLException sqlEx){
            Log.d("printing exception", sqlEx.getMessage());
            matrixCursor.addRow(new Object[] {""+sqlEx.getMessage()});
            alc.set(1, matrixCursor);
            return alc;
        } catch(Exception ex){
            Log.d("printing exception", ex.getMessage());
            matrixCursor.addRow(new Object[] {""+ex.getMessage()});
            alc.set(1, matrixCursor);
            return alc;
        }
    }

    /**
     * Opens the writable database during construction, so building an instance does disk work and
     * may create the database from the asset on first use.
     */
    public TheoryDatabase(Context context, boolean isPrimary) {

        super(context, "theory_database.db", null, DATABASE_VERSION);

        this.context = context;
        this.database = getWritableDatabase();
        this.isPrimary = isPrimary;

        // For example, with isPrimary true, questionTopicColumn and categoryTopicColumn join
        // questions.primary_topic_index to primary_categories.topic_index, and validTopicFilter
        // drops questions whose primary index is negative.
        if (isPrimary) {
            categoryTable = "primary_categories";
            topicIndexColumn = "primary_topic_index";
            validTopicFilter = "primary_topic_index>=0";
            categoryTopicColumn = "primary_categories.topic_index";
            questionTopicColumn = "questions.primary_topic_index";
            categoryFilter = "is_primary>0";
            isPrimaryFilter = "is_primary>0";
            vehicleIndex = vehicleIndexFor(isPrimary);


        } else {
            categoryTable = "secondary_categories";
            topicIndexColumn = "secondary_topic_index";
            validTopicFilter = "secondary_topic_index>=0";
            categoryTopicColumn = "secondary_categories.topic_index";
            questionTopicColumn = "questions.secondary_topic_index";
            categoryFilter = "is_primary=0";
            isPrimaryFilter = "is_primary=0";
            vehicleIndex = vehicleIndexFor(isPrimary);

        }
    }

//*********** general - start ***********

    public static int countRows(SQLiteDatabase db, String tableName) {

        // Stays -1 only when the query returns no cursor or no row. Count(*) always returns one
        // row, so in practice the result is the table's row count, and an empty table gives 0.
        int count = -1;

        String countColumn = "Count(*)";
        String [] projection = {countColumn};

        // The projection names the column "Count(*)", so the same text is used below to find it in
        // the cursor.
        Cursor cursor = db.query(tableName, projection, null, null, null, null, null, null);

        if (cursor != null && cursor.getCount()>0) {

            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex(countColumn));
            cursor.close();
        }

        return(count);
    }

    public static int countCategories(SQLiteDatabase db, boolean isPrimary) {

        String categoryTable = (isPrimary) ? "primary_categories" : "secondary_categories";

        return(countRows(db, categoryTable));
    }

    public int categoryCount() {

        // Counts rows in this instance's category table, whichever set was chosen at construction.
        return(countCategories(database, isPrimary));
    }

    public static int countUnlockedRows(SQLiteDatabase db, String tableName) {

        // Works like countRows but counts only rows whose is_locked is 0, so the table must have
        // an is_locked column.
        int count = -1;

        String countColumn = "Count(*)";
        String [] projection = {countColumn};
        String selection = "is_locked=0";

        Cursor cursor = db.query(tableName, projection, selection, null, null, null, null, null);

        if (cursor != null && cursor.getCount()>0) {

            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex(countColumn));
            cursor.close();
        }

        return(count);
    }

    public static int countUnlockedCategories(SQLiteDatabase db, boolean isPrimary) {

        String categoryTable = (isPrimary) ? "primary_categories" : "secondary_categories";

        return(countUnlockedRows(db, categoryTable));
    }

    public int unlockedCategoryCount() {

        // Returns the number of unlocked categories in this instance's set, or -1 when the count
        // query returns nothing.
        return(countUnlockedCategories(database, isPrimary));
    }

    /**
     * Joins two conditions with AND and wraps each one in parentheses, so an OR inside either
     * condition cannot bind across the AND. For example, "a OR b" with "c" gives "(a OR b) AND
     * (c)". If only one condition is present it is returned as is. If both are empty the result is
     * null, which means no WHERE clause.
     */
    private String combineWhere(String selection, String mandatorySelection) {
        String outSelection = null;

        boolean isSelectionEmpty = TextUtils.isEmpty(selection);
        boolean isMandatorySelectionEmpty = TextUtils.isEmpty(mandatorySelection);
        if (isSelectionEmpty && !isMandatorySelectionEmpty) {
            outSelection = mandatorySelection;
        } else if (!isSelectionEmpty && !isMandatorySelectionEmpty) {
            outSelection = "(" + selection + ") AND (" + mandatorySelection + ")";
        } else if (!isSelectionEmpty) {
            return selection;
        }

        return outSelection;
    }

    /**
     *
     * @param mandatorySelection - mandatory selection, always applied
     * @param selectionArgs
     * @return
     */

    private int countQuestions(String mandatorySelection, String[] selectionArgs) {
        int count = 0;
        String[] projection = {"Count(*)"};

        // The caller's condition is always ANDed with validTopicFilter, so questions whose topic
        // index is negative for this set are never counted.
        String selection = combineWhere(mandatorySelection, validTopicFilter);

        Cursor cursor = database.query("questions", projection, selection, selectionArgs, null, null, null, null);
        if (cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }

        return count;
    }

    /**
     * Joins each question to its category row on the topic index so the category's is_locked
     * column can filter it. Only questions in unlocked categories with a valid topic index are
     * counted. selectionArgs fill any ? placeholders in selection.
     */
    public int countQuestionsJoined(String selection, String[] selectionArgs) {
        int count = 0;
        String[] projection = {"Count(*)"};

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("questions" + " JOIN " + categoryTable + " ON " + questionTopicColumn + "=" + categoryTopicColumn);

        // The calls nest, so the result has the form "((selection) AND (is_locked=0)) AND
        // (validTopicFilter)". With a null selection it becomes "(is_locked=0) AND
        // (primary_topic_index>=0)" for the primary set.
        String combinedWhere = combineWhere(combineWhere(selection, "is_locked=0"), validTopicFilter);

        Cursor cursor = sqLiteQueryBuilder.query(database, projection, combinedWhere, selectionArgs, null, null, null, null);
        if (cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }

        return count;
    }

    public int countValidQuestions() {

        // Passes validTopicFilter as the caller's condition, and countQuestions adds it again.
        // ANDing a condition with itself gives the same rows, so the count is every question with
        // a valid topic index, locked or not.
        return(countQuestions(validTopicFilter, null));
    }

    public int countFlaggedQuestions() {

        // Counts flagged questions in unlocked categories only, because it goes through the join.
        return(countQuestionsJoined("is_flagged>0", null));
    }

//*********** general - end ***********

//*********** categories - start ***********

    public List<CategoryItem> listCategories(boolean isPrimary) {

        // A LinkedHashMap keyed by topic index keeps the categories in _id order and lets the
        // second query below attach its per-topic counts by index.
        LinkedHashMap<Long, CategoryItem> map = new LinkedHashMap<>();

        String[] projection = {"_id", "topic_index", "name", "image", "is_locked"};
        String selection = null;
        String sortOrder = BaseColumns._ID +" ASC";

        String tableName = (isPrimary) ? "primary_categories" : "secondary_categories";

        Cursor cursor = database.query(tableName, projection, selection, null, null, null, sortOrder, null);
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long index = cursor.getLong(cursor.getColumnIndex("topic_index"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                int locked = cursor.getInt(cursor.getColumnIndex("is_locked"));
                // topicPassRate filters on this instance's topicIndexColumn, not on the isPrimary
                // argument, so the pass rate comes from the instance's category set.
                float passRate = topicPassRate(index);
                // The pass rate is rounded, so 33.3 becomes 33 and -1 stays -1. The last argument
                // starts at 0 and is overwritten by the count query below.
                CategoryItem item = new CategoryItem(id, index, name, image, locked > 0, Math.round(passRate), 0);
                map.put(index, item);

            } while (cursor.moveToNext());
            cursor.close();
        }

        String topicColumn = (isPrimary) ? "primary_topic_index" : "secondary_topic_index";
        String validTopicSelection = topicColumn + ">=0";
        // Groups the questions by topic column and counts each group. For example, if 40 questions
        // have primary_topic_index 2, this yields the row (2, 40), and the item for index 2
        // receives setAnswered(40).
        String countColumn = "COUNT(" + topicColumn + ")";

        String[] columnList = {topicColumn, countColumn};

        cursor = database.query("questions", columnList, validTopicSelection, null, topicColumn, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                long index = cursor.getLong(cursor.getColumnIndex(topicColumn));
                int count = cursor.getInt(cursor.getColumnIndex(countColumn));
                // Every topic index found in questions must also exist in the category table. If
                // it does not, map.get returns null and this line throws.
                map.get(index).setAnswered(count);

            } while (cursor.moveToNext());
            cursor.close();
        }

        List<CategoryItem> list = new ArrayList<>(map.size());

        for (Map.Entry<Long, CategoryItem> entry : map.entrySet()) {

            list.add(entry.getValue());
        }

        return list;
    }

    /**
     * Returns the topic_index values of this instance's unlocked categories in the table's natural
     * order; the list is empty when every category is locked.
     */
    public List<Long> unlockedTopicIndices() {

        List<Long> list = new ArrayList<>();

        String[] projection = {"topic_index"};
        String selection = "is_locked=0";

        Cursor cursor = database.query(categoryTable, projection, selection, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                list.add(cursor.getLong(cursor.getColumnIndex("topic_index")));

            } while (cursor.moveToNext());
            cursor.close();
        }

        return list;
    }

    /**
     * Computes the percentage of the topic's questions whose last_correct_attempts is positive. It
     * returns -1 only when the query yields no cursor or row.
     */
    public float topicPassRate(long index) {

        float passRate = -1;
        String topicColumn = topicIndexColumn;

        // Multiplying by 100.0 makes SQLite divide as real numbers. Integer division would turn
        // 30/40 into 0; this form gives 75.0.
        String sql = "SELECT 100.0*" +
                "(SELECT Count(*) FROM questions WHERE (" + topicColumn + "=" + index + ") AND (last_correct_attempts>0))" +
                "/(SELECT Count(*) FROM questions WHERE " + topicColumn + "=" + index + ")";

        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            passRate = cursor.getFloat(0);
            cursor.close();
        }

        return passRate;
    }

    /**
     * Computes the percentage of questions in unlocked categories whose last_correct_attempts
     * equals correctAttempts exactly. For example, 20 matching questions out of 200 unlocked
     * questions gives 10.0.
     */
    public float passRateForAttempts(int correctAttempts) {

        float passRate = -1;

        String sql = "SELECT 100.0*" +
                "(SELECT Count(*) FROM questions JOIN " + this.categoryTable + " ON " + this.questionTopicColumn + "=" + this.categoryTopicColumn + " WHERE last_correct_attempts=" + correctAttempts + " AND is_locked=0)" +
                "/(SELECT Count(*) FROM questions JOIN " + this.categoryTable + " ON " + this.questionTopicColumn + "=" + this.categoryTopicColumn + " WHERE is_locked=0)";

        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            passRate = cursor.getFloat(0);
            cursor.close();
        }

        return passRate;
    }

//*********** categories - end ***********

//*********** mock tests - start ***********

    public static List<MockTestSummary> listMockTests(SQLiteDatabase db) {

        // Lists the stored mock test results in _id order.
        return queryMockTests(db, BaseColumns._ID + " ASC");
    }

    public static List<MockTestSummary> queryMockTests(SQLiteDatabase db, String sortOrder) {

        // sortOrder is inserted verbatim as the ORDER BY text, and null leaves the order to
        // SQLite. Each row's is_primary flag is turned into a vehicle index through
        // vehicleIndexFor.
        List<MockTestSummary> list = new ArrayList<>();

        String table = "mock_test_results";
        String[] columns = {BaseColumns._ID, "date", "time_spent", "percent_correct", "is_primary"};

        Cursor cursor = db.query(table, columns, null, null, null, null, sortOrder, null);
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                int timeSpent = cursor.getInt(cursor.getColumnIndex("time_spent"));
                int percentCorrect = cursor.getInt(cursor.getColumnIndex("percent_correct"));
                boolean isPrimary = cursor.getInt(cursor.getColumnIndex("is_primary")) > 0;
                int vehicleIndex = vehicleIndexFor(isPrimary);

                list.add(new MockTestSummary(id, date, timeSpent, percentCorrect, vehicleIndex));

            } while (cursor.moveToNext());
            cursor.close();
        }

        return list;
    }

//*********** mock tests - end ***********

//*********** learning progress - start ***********

    public void resetCorrectAttempts(boolean isCaseStudies) {

        // Sets last_correct_attempts to 0 for every question, in both category sets. Case-study
        // marks are kept in the prefs_case_studies preferences rather than in the table (see
        // setCorrectAttempts), so they are cleared only when isCaseStudies is true.
        ContentValues values = new ContentValues();
        values.put("last_correct_attempts", 0);
        database.update("questions", values, null, null);

        if (isCaseStudies) {
            SharedPreferences caseStudiesPrefs = context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);
            caseStudiesPrefs.edit().clear().apply();
        }
    }

//*********** learning progress - end ***********

//*********** flags - start ***********

    public long resetFlagsNow(SharedPreferences flagsPrefs) {

        // Unflags every question, stamps every row with the same current time and clears the
        // upload markers. It returns that time, which is also stored in the preferences.
        ContentValues values = new ContentValues();
        values.put("is_flagged", 0);
        long currentTime = AppHelper.getCurrentAppleTimestamp();
        values.put("flagged_time", currentTime);
        values.put("flagged_need_upload", 0);
        database.update("questions", values, null, null);

        // commit() writes the preference synchronously, so a resetFlagsBefore call made
        // immediately afterwards already sees the new reset time.
        flagsPrefs.edit().putLong("flags_last_reset_time", currentTime).commit();

        return currentTime;
    }

    public void resetFlagsBefore(SharedPreferences flagsPrefs, long time) {

        // Acts only when time is later than the last recorded reset (0 if none) and clears only
        // flags set before time, so newer flags survive. For example, with a last reset of 500 and
        // time 800, a row flagged at 700 is cleared and stamped 800, and a row flagged at 900 is
        // kept; 800 is then stored, and a later call with 600 does nothing.
        if (time > flagsPrefs.getLong("flags_last_reset_time", 0)) {
            ContentValues values = new ContentValues();
            values.put("is_flagged", 0);
            values.put("flagged_time", time);
            values.put("flagged_need_upload", 0);

            String where = "flagged_time" + "<" + time;
            database.update("questions", values, where, null);

            flagsPrefs.edit().putLong("flags_last_reset_time", time).commit();
        }
    }

//*********** flags - end ***********

//*********** questions - start ***********

    public List<Question> listQuestions(String where, String[] whereArgs, String orderBy, String limit) {

        // Loads questions that match where and also have a valid topic index, then attaches their
        // answers from a second query. The list keeps the order of the question query; the map is
        // used only to find each answer's question.
        List<Question> list = new ArrayList<>();
        HashMap<String, Question> map = new HashMap<>();

        String[] projection = {BaseColumns._ID, "accepted_id", "image_name", "question", "explanation", topicIndexColumn, "is_flagged", "last_correct_attempts"};
        String selection = combineWhere(where, validTopicFilter);

        boolean distinct = true;
        // DISTINCT drops repeated result rows, and orderBy and limit are passed through as SQL
        // text, for example "RANDOM()" and "25".
        Cursor cursor = database.query(distinct, "questions", projection, selection, whereArgs, null, null, orderBy, limit);
        StringBuilder acceptedIdSb = new StringBuilder();

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            acceptedIdSb.append("accepted_id").append(" IN (");

            do {
                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                String image = cursor.getString(cursor.getColumnIndex("image_name"));
                String questionText = cursor.getString(cursor.getColumnIndex("question"));
                String explanation = cursor.getString(cursor.getColumnIndex("explanation"));
                // The topic index of this instance's set is read into categoryId; getInt limits it
                // to the int range.
                long categoryId = cursor.getInt(cursor.getColumnIndex(topicIndexColumn));
                int flagged = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                int lastCorrectAttempts = cursor.getInt(cursor.getColumnIndex("last_correct_attempts"));

                Question question = new Question(id, acceptedId, image, questionText, explanation, new ArrayList<Answer>(), categoryId, flagged > 0, lastCorrectAttempts);
                list.add(question);
                // The map is keyed by accepted_id. If two questions share an accepted_id, the
                // later one replaces the earlier in the map, so all answers for that id go to the
                // later question.
                map.put(acceptedId, question);

                // Each id is quoted and followed by a comma, and the last comma is replaced by ")"
                // after the loop. For example, ids A1 and B2 produce accepted_id IN ('A1','B2').
                acceptedIdSb.append('\'').append(acceptedId).append('\'');
                acceptedIdSb.append(',');

            } while (cursor.moveToNext());
            acceptedIdSb.replace(acceptedIdSb.length() - 1, acceptedIdSb.length(), ")");
            cursor.close();
        }

        // if map has nothing, don't do further querying

        int count = map.size();
        // Returning here also avoids running the answers query with the selection "", which is all
        // the builder holds when no question row was read.
        if (count == 0) {

            return new ArrayList<>();
        }

        String[] columns = {BaseColumns._ID, "image_name", "answer", "accepted_id", "is_correct"};

        // Sorting by accepted_id makes each question's answers arrive together, so the loop below
        // switches lists only when the id changes; _id keeps the stored answer order within a
        // question.
        String sortOrder = "accepted_id" + ", " + BaseColumns._ID + " ASC";

        String acceptedIdSelection = acceptedIdSb.toString();

        cursor = database.query("answers", columns, acceptedIdSelection, null, null, null, sortOrder, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            // The first row is handled before the loop so that acceptedId and answerList start on
            // that row's question, and the loop can compare each following row against it.
            String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            String image = cursor.getString(cursor.getColumnIndex("image_name"));

            List<Answer> answerList = map.get(acceptedId).getAnswers();
            String answer = cursor.getString(cursor.getColumnIndex("answer"));
            String answerAcceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            boolean isCorrect = cursor.getInt(cursor.getColumnIndex("is_correct")) > 0;

            answerList.add(new Answer(id, image, answer, answerAcceptedId, isCorrect));

            while (cursor.moveToNext()) {

                String aid = cursor.getString(cursor.getColumnIndex("accepted_id"));
                long answerId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                String binImage = cursor.getString(cursor.getColumnIndex("image_name"));
                String ans = cursor.getString(cursor.getColumnIndex("answer"));
                int correct = cursor.getInt(cursor.getColumnIndex("is_correct"));

                // For example, answer rows for A, A and B add two answers to A's list, then switch
                // to B's list for the third.
                if (!acceptedId.equals(aid)) {

                    acceptedId = aid;
                    answerList = map.get(acceptedId).getAnswers();
                }
                Answer ansObj = new Answer(answerId, binImage, ans, acceptedId, correct > 0);
                answerList.add(ansObj);
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Works like listQuestions but joins the category table, so only questions in unlocked
     * categories come back, and it also passes groupBy through. The answer attachment is the same.
     */
    public List<Question> listQuestionsJoined(String where, String[] whereArgs, String groupBy, String orderBy, String limit) {

        List<Question> list = new ArrayList<>();
        HashMap<String, Question> map = new HashMap<>();

        // The question id is qualified with the table name because the category table, which is
        // joined in, also has an _id column.
        String[] projection = {"questions." + BaseColumns._ID, "accepted_id", "image_name", "question", "explanation", questionTopicColumn, "is_flagged", "last_correct_attempts"};

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("questions" + " JOIN " + categoryTable + " ON " + questionTopicColumn + "=" + categoryTopicColumn);

        // Produces the same nested condition as countQuestionsJoined, so these lists and those
        // counts cover the same questions.
        String combinedWhere = combineWhere(combineWhere(where, "is_locked=0"), validTopicFilter);

        Cursor cursor = sqLiteQueryBuilder.query(database, projection, combinedWhere, whereArgs, groupBy, null, orderBy, limit);
        StringBuilder acceptedIdSb = new StringBuilder();

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            acceptedIdSb.append("accepted_id").append(" IN (");

            do {
                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                String image = cursor.getString(cursor.getColumnIndex("image_name"));
                String questionText = cursor.getString(cursor.getColumnIndex("question"));
                String explanation = cursor.getString(cursor.getColumnIndex("explanation"));
                long categoryId = cursor.getInt(cursor.getColumnIndex(topicIndexColumn));
                int flagged = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                int lastCorrectAttempts = cursor.getInt(cursor.getColumnIndex("last_correct_attempts"));

                Question question = new Question(id, acceptedId, image, questionText, explanation, new ArrayList<Answer>(), categoryId, flagged > 0, lastCorrectAttempts);
                list.add(question);
                // As in listQuestions, a duplicate accepted_id makes the later question the one
                // that receives the answers.
                map.put(acceptedId, question);

                acceptedIdSb.append('\'').append(acceptedId).append('\'');
                acceptedIdSb.append(',');

            } while (cursor.moveToNext());
            acceptedIdSb.replace(acceptedIdSb.length() - 1, acceptedIdSb.length(), ")");
            cursor.close();
        }

        // if map has nothing, don't do further querying

        int count = map.size();
        if (count == 0) {

            return new ArrayList<>();
        }

        String[] columns = {BaseColumns._ID, "image_name", "answer", "accepted_id", "is_correct"};

        String sortOrder = "accepted_id" + ", " + BaseColumns._ID + " ASC";

        String acceptedIdSelection = acceptedIdSb.toString();

        // The answers query runs on the answers table alone, so the lock filter applies only to
        // the questions chosen above.
        cursor = database.query("answers", columns, acceptedIdSelection, null, null, null, sortOrder, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            String image = cursor.getString(cursor.getColumnIndex("image_name"));

            List<Answer> answerList = map.get(acceptedId).getAnswers();
            String answer = cursor.getString(cursor.getColumnIndex("answer"));
            String answerAcceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            boolean isCorrect = cursor.getInt(cursor.getColumnIndex("is_correct")) > 0;

            answerList.add(new Answer(id, image, answer, answerAcceptedId, isCorrect));

            while (cursor.moveToNext()) {

                String aid = cursor.getString(cursor.getColumnIndex("accepted_id"));
                long answerId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                String binImage = cursor.getString(cursor.getColumnIndex("image_name"));
                String ans = cursor.getString(cursor.getColumnIndex("answer"));
                int correct = cursor.getInt(cursor.getColumnIndex("is_correct"));

                // Answers are grouped by accepted_id as in listQuestions, so each run of equal ids
                // goes to one question's list.
                if (!acceptedId.equals(aid)) {

                    acceptedId = aid;
                    answerList = map.get(acceptedId).getAnswers();
                }
                Answer ansObj = new Answer(answerId, binImage, ans, acceptedId, correct > 0);
                answerList.add(ansObj);
            }
            cursor.close();
        }

        return list;
    }

    public List<Question> randomQuestions(int count) {

        // SQLite picks up to count random questions from unlocked categories. If fewer exist, the
        // list is shorter.
        List<Question> list = listQuestionsJoined(null, null, null, "RANDOM()", String.valueOf(count));

        long seed = System.nanoTime();
        // Shuffles again in memory with a time-based seed, on top of the random order SQLite
        // already returned.
        Collections.shuffle(list , new Random(seed));

        return list;
    }

    public List<Question> randomQuestionsPerTopic() {

        // Takes up to 25 random questions from each of topics 0 to 3, at most 100 in total. For
        // example, if topic 3 has only 10 questions, the result holds 85. This goes through
        // listQuestions, so the lock state of a category does not filter these questions.
        int count = 25;
        int maxTopicIndex = 4;

        List<Question> allList = new ArrayList<>(maxTopicIndex * count);

        for (int topic = 0; topic < maxTopicIndex; topic++) {

            String selection = topicIndexColumn + "=" + topic;

            // The selection is built by concatenation, for example "primary_topic_index=2" for the
            // primary set.
            List<Question> topicList = listQuestions(selection, null, "RANDOM()", String.valueOf(count));

            allList.addAll(topicList);

        }

        long seed = System.nanoTime();
        Collections.shuffle(allList , new Random(seed));

        return allList;
    }

    /**
     * Updates the row whose _id matches questionId; if no row matches, nothing changes.
     */
    public void setFlag(long questionId, boolean isFlagged, long flaggedTime, boolean flaggedNeedUpload) {

        ContentValues values = new ContentValues();
        values.put("is_flagged", isFlagged);
        values.put("flagged_time", flaggedTime);
        values.put("flagged_need_upload", flaggedNeedUpload);

        String where = BaseColumns._ID + "=?";
        String[] whereArgs = {String.valueOf(questionId)};
        database.update("questions", values, where, whereArgs);
    }

    public void setFlagNow(long questionId, boolean isFlagged, boolean flaggedNeedUpload) {

        // Stamps the flag change with the current timestamp from AppHelper.
        setFlag(questionId, isFlagged, AppHelper.getCurrentAppleTimestamp(), flaggedNeedUpload);
    }

    public void setFlagNeedsUpload(long questionId, boolean flaggedNeedUpload) {

        ContentValues values = new ContentValues();
        // Writes 1 or 0 explicitly and leaves the flag itself and its time unchanged.
        values.put("flagged_need_upload", flaggedNeedUpload ? 1 : 0);

        String where = BaseColumns._ID + "=?";
        String[] whereArgs = {String.valueOf(questionId)};
        database.update("questions", values, where, whereArgs);
    }

    /**
     * Returns every question row matching where, flagged or not, keyed by accepted_id; a null
     * where returns all questions. If an accepted_id repeats, the last row read wins.
     */
    public HashMap<String, FlaggedQuestion> getFlaggedQuestions(String where) {

        HashMap<String, FlaggedQuestion> map = new HashMap<>();

        String[] columns = {BaseColumns._ID, "accepted_id", "is_flagged", "flagged_time"};

        Cursor cursor = database.query("questions", columns, where, null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {

            FlaggedQuestion flaggedQuestion;
            cursor.moveToFirst();
            do {

                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                int isFlagged = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                // flagged_time is read with getInt, so only values in the int range come back
                // unchanged.
                long flaggedTime = cursor.getInt(cursor.getColumnIndex("flagged_time"));
                flaggedQuestion = new FlaggedQuestion(id, acceptedId, isFlagged > 0, flaggedTime);
                map.put(acceptedId, flaggedQuestion);

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return map;
    }

    public HashMap<String, FlaggedQuestion> getFlaggedQuestionsNeedingUpload() {

        // Selects the rows whose flag change still waits for upload.
        String selection = "(" + "flagged_need_upload" + ">0)";

        return getFlaggedQuestions(selection);
    }

//*********** questions - end ***********

//*********** practice - start ***********

    public void setCorrectAttemptsById(long questionId, int correctAttempts) {

        // Sets the value for the single question with this _id.
        ContentValues values = new ContentValues();
        values.put("last_correct_attempts", correctAttempts);

        String where = BaseColumns._ID + "=?";
        String[] whereArgs = {String.valueOf(questionId)};


        database.update("questions", values, where, whereArgs);
    }

    public void setCorrectAttemptsByAcceptedId(String acceptedId, int correctAttempts) {

        // Updates every questions row with this accepted_id; a case-study id has no row here, so
        // it should go through setCorrectAttempts.
        ContentValues values = new ContentValues();
        values.put("last_correct_attempts", correctAttempts);

        String where = "accepted_id" + "=?";
        String[] whereArgs = {acceptedId};

        database.update("questions", values, where, whereArgs);
    }

    /**
     * Routes by id suffix. Ids ending in "CaseStudy", such as "Q1CaseStudy", are stored in the
     * prefs_case_studies preferences under that id, and listCaseStudies reads marks back from the
     * same preferences. Any other id updates the questions table.
     */
    public void setCorrectAttempts(String acceptedId, int correctAttempts) {

        if (acceptedId.endsWith("CaseStudy")) {

            if (caseStudyPrefs == null) {

                caseStudyPrefs = context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);
            }

            caseStudyPrefs.edit().putInt(acceptedId, correctAttempts).apply();
        } else {

            setCorrectAttemptsByAcceptedId(acceptedId, correctAttempts);
        }
    }

    public HashMap<Long, String> topicNames() {

        // Maps topic index to category name for this instance's set; an empty table gives an empty
        // map.
        HashMap<Long, String> map = new HashMap<>();
        String[] projection = {"topic_index", "name"};
        Cursor cursor = database.query(categoryTable, projection, null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long index = cursor.getLong(cursor.getColumnIndex("topic_index"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                map.put(index, name);

            } while (cursor.moveToNext());
            cursor.close();
        }
        return map;
    }

//*********** practice - end ***********

//*********** case studies - start ***********

    /**
     * Case studies in _id order. accepted_ids lists the accepted ids of a case study's questions,
     * separated by commas; each question carries the mark stored for it.
     */
    public List<CaseStudy> listCaseStudies() {

        List<CaseStudy> list = new ArrayList<>();
        SharedPreferences caseStudiesPrefs = context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);

        String[] projection = {BaseColumns._ID, "scenario", "is_locked", "accepted_ids"};
        Cursor cursor = database.query("case_studies", projection, null, null, null, null, BaseColumns._ID + " ASC", null);
        // The cursor starts before the first row, so moveToNext reads every row, and an empty
        // table gives an empty list.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
            String scenario = cursor.getString(cursor.getColumnIndex("scenario"));
            boolean locked = cursor.getInt(cursor.getColumnIndex("is_locked")) > 0;

            List<CaseStudyQuestion> questions = new ArrayList<>();
            // Each comma-separated id becomes a question of this case study, and its mark is read
            // from the same preferences that setCorrectAttempts writes.
            for (String acceptedId : cursor.getString(cursor.getColumnIndex("accepted_ids")).split(",")) {
                int marks = CaseStudiesQuestionsActivity.getCaseStudyValue(caseStudiesPrefs, acceptedId);
                questions.add(new CaseStudyQuestion(acceptedId, id, scenario, marks));
            }
            list.add(new CaseStudy(id, scenario, locked, questions));
        }
        cursor.close();

        return list;
    }

//*********** case studies - end ***********

//*********** premium - start ***********

    public static void unlockCategories(SQLiteDatabase db, boolean isPrimary) {

        // Clears is_locked on every row of the chosen category table, using the given database
        // rather than an instance.
        String categoryTable = (isPrimary) ? "primary_categories" : "secondary_categories";

        ContentValues values = new ContentValues();
        values.put("is_locked", 0);
        db.update(categoryTable, values, null, null);
    }

    public void unlockCategories(boolean isPrimary) {

        unlockCategories(database, isPrimary);
    }

    /**
     * @return isDone
     */

    public boolean unlockFirstLockedTopic(boolean isPrimary) {

        // Walks the categories in _id order and unlocks the first locked one, matched by
        // topic_index. It returns true only when exactly one row was updated, and false when every
        // category was already unlocked. listCategories also computes a pass rate for each
        // category, so this performs one query per category.
        boolean result = false;

        List<CategoryItem> categoryItems = listCategories(isPrimary);

        found:
        for (CategoryItem item : categoryItems) {
            if (item.isLocked()) {
                long index = item.getTopicIndex();

                ContentValues values = new ContentValues();
                values.put("is_locked", 0);
                String table = (isPrimary) ? "primary_categories" : "secondary_categories";
                result = database.update(table, values, "topic_index" + "=?", new String[]{"" + index}) == 1;

                // The labeled break just leaves the loop after the first unlock.
                break found;
            }
        }

        return result;
    }

//*********** premium - end ***********

//*********** test logs - start ***********

    public long insertTestLogWithVehicle(long startTime, long duration, boolean isMock, double result, boolean testNeedUpload){

        // Uses the vehicle index this instance was built with, so listMockTestLogs on an instance
        // of the same set finds the row.
        return(insertTestLog(database, startTime, duration, isMock, result, vehicleIndex, testNeedUpload));
    }

    public long insertTestLog(long startTime, long duration, boolean isMock, double result, long vehicleIndex, boolean testNeedUpload){

        return(insertTestLog(database, startTime, duration, isMock, result, vehicleIndex, testNeedUpload));
    }

    /**
     * Returns the new row id, or -1 if the insert fails. Boolean flags are stored as 1 or 0.
     */
    public static long insertTestLog(SQLiteDatabase db, long startTime, long duration, boolean isMock, double result, long vehicleIndex, boolean testNeedUpload){

        ContentValues values = new ContentValues();
        values.put("date", startTime);
        values.put("duration", duration);
        values.put("is_mock", isMock ? 1 : 0);
        values.put("result", result);
        values.put("vehicle_index", vehicleIndex);
        values.put("test_need_upload", testNeedUpload ? 1 : 0);

        return db.insert("test_logs", null, values);
    }

    public void insertAnswerLogs(Map<String, Object> map, long answeringTime){

        insertAnswerLogs(database, map, answeringTime);
    }

    public static void insertAnswerLogs(SQLiteDatabase db, Map<String, Object> map, long answeringTime){

        // An empty map returns before a statement is compiled or a transaction is opened.
        if (map.size() <= 0) {

            return;
        }

        String sql = "INSERT INTO questions_logs_v2(accepted_id, answered_correctly, date) VALUES (?,?,?);";
        // The statement is compiled once and rebound for each row. The transaction commits all
        // rows together, or none if an exception escapes the loop.
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {

                statement.clearBindings();
                statement.bindString(1, entry.getKey());
                // Each value must be a Long, because the cast unboxes it. An Integer value throws
                // ClassCastException, and listQuestionLogs supplies 1L or -1L.
                statement.bindLong(2, (long) entry.getValue());
                statement.bindLong(3, answeringTime);
                statement.execute();
            }
            // Without this call, endTransaction would roll back every insert.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    public List<TestAttempt> listMockTestLogs() {

        // Selects mock tests for this instance's vehicle index, newest first.
        String selection = "(" + "is_mock" + ">0) AND (" + "vehicle_index" + "=" + vehicleIndex + ")";
        String orderBy = "date" + " DESC";

        return listTestLogs(selection, orderBy);
    }

    public List<TestAttempt> listTestLogs(String selection, String orderBy) {

        // selection and orderBy are raw SQL, and a null selection lists every test. result is read
        // as a float and duration as an int.
        List<TestAttempt> list = new ArrayList<>();

        String table = "test_logs";
        String[] columns = {BaseColumns._ID, "date", "duration", "is_mock", "result", "vehicle_index"};

        Cursor cursor = database.query(table, columns, selection, null, null, null, orderBy, null);
        if (cursor != null && cursor.getCount() > 0) {

            TestAttempt testAttempt;
            cursor.moveToFirst();
            do {

                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                int isMock = cursor.getInt(cursor.getColumnIndex("is_mock"));
                float result = cursor.getFloat(cursor.getColumnIndex("result"));
                int vehicleIndex = cursor.getInt(cursor.getColumnIndex("vehicle_index"));
                testAttempt = new TestAttempt(id, date, duration, isMock > 0, result, vehicleIndex);
                list.add(testAttempt);

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    public List<TestAttempt> listUploadPendingTests() {

        // Lists the tests still marked for upload, with no ordering given.
        String selection = "(" + "test_need_upload" + ">0)";

        return listTestLogs(selection, null);
    }

    public List<Long> listTestDates() {

        return listTestDates(database);
    }

    /**
     * Returns the date of every test log with no ORDER BY, so the order is whatever SQLite
     * returns.
     */
    public static List<Long> listTestDates(SQLiteDatabase db) {

        List<Long> list = new ArrayList<>();
        String table = "test_logs";
        String[] columns = {"date"};

        Cursor cursor = db.query(table, columns, null, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {

                long date = cursor.getLong(cursor.getColumnIndex("date"));
                list.add(date);

            } while (cursor.moveToNext());

            cursor.close();
        }
        return list;
    }

    public void deleteTestLogs(String where) {

        // where is raw SQL; null deletes every row.
        database.delete("test_logs", where, null);
    }

    public void deleteTestLogsBefore(long time) {

        // Uses a strict comparison, so a log dated exactly time is kept.
        String where = "date" + "<" + time;
        deleteTestLogs(where);
    }

    public void deleteAllTestLogs() {

        deleteTestLogs(null);
    }

    public void deleteQuestionLogs(String where) {

        database.delete("questions_logs_v2", where, null);
    }

    public void deleteQuestionLogsBefore(long time) {

        // Deletes answer logs dated strictly before time.
        String where = "date" + "<" + time;
        deleteQuestionLogs(where);
    }

    public void deleteAllQuestionLogs() {

        deleteQuestionLogs(null);
    }

    public void setTestUploadFlag(long id, boolean needUpload) {

        ContentValues values = new ContentValues();
        // Marks or unmarks one test log, found by _id, for upload.
        values.put("test_need_upload", needUpload ? 1 : 0);

        String where = BaseColumns._ID + "=?";
        String[] whereArgs = {String.valueOf(id)};
        database.update("test_logs", values, where, whereArgs);
    }

    /**
     * Groups answer logs by their exact date value. Sorting by date ascending makes equal dates
     * adjacent, so a new list starts only when the date changes. For example, the dates 10, 10, 12
     * give key 10 with two results and key 12 with one. The HashMap does not keep the date order.
     */
    public HashMap<Long, List<LearningResult>> groupQuestionLogsByDate(String where) {

        HashMap<Long, List<LearningResult>> map = new HashMap<>();

        String[] projection = {"_id", "accepted_id", "answered_correctly", "date"};

        Cursor cursor = database.query("questions_logs_v2", projection, where, null, null, null, "date" + " ASC", null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            List<LearningResult> list = new ArrayList<>();
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            int answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            long answeringTime = cursor.getLong(cursor.getColumnIndex("date"));
            list.add(new LearningResult(id, acceptedId, answeredCorrectly, answeringTime));
            map.put(answeringTime, list);

            while(cursor.moveToNext()){

                id = cursor.getLong(cursor.getColumnIndex("_id"));
                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                long newTime = cursor.getLong(cursor.getColumnIndex("date"));
                if(newTime != answeringTime){

                    answeringTime = newTime;
                    list = new ArrayList<>();
                    map.put(answeringTime, list);
                }
                list.add(new LearningResult(id, acceptedId, answeredCorrectly, answeringTime));
            }
            cursor.close();
        }

        return map;
    }

    /**
     * Rebuilds last_correct_attempts from the answer log. Each question's answers are replayed in
     * date order through QuestionFragment.computeNextCount, starting from 0, and the final value
     * is stored through setCorrectAttempts, so case-study ids go to the preferences. Questions
     * with no log rows keep their current value.
     */
    public void updateCorrectAttemptsFromLogs() {

        HashMap<String, Integer> answerCountMap = new HashMap<>();

        String[] projection = {"_id", "accepted_id", "answered_correctly", "date"};

        // Sorting by accepted_id and then by date keeps each question's rows together and in time
        // order, which the running count relies on.
        Cursor cursor = database.query("questions_logs_v2", projection, null, null, null, null, "accepted_id ASC, date ASC", null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            boolean answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly")) > 0;

            int count = QuestionFragment.computeNextCount(0, answeredCorrectly);

            answerCountMap.put(acceptedId, count);

            while(cursor.moveToNext()){

                String acId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly")) > 0;

                if(TextUtils.equals(acId, acceptedId)){

                    count = QuestionFragment.computeNextCount(count, answeredCorrectly);
                }
                else{
                    // Stores the finished count for the previous id before starting a new count
                    // from 0 for the next one.
                    answerCountMap.put(acceptedId, count);

                    acceptedId = acId;
                    count = QuestionFragment.computeNextCount(0, answeredCorrectly);
                }
            }
            // The loop stores a count only when the id changes, so the last question's count is
            // stored here.
            answerCountMap.put(acceptedId, count);

            cursor.close();

            for(Map.Entry<String, Integer> e : answerCountMap.entrySet()){

                setCorrectAttempts(e.getKey(), e.getValue());
            }
        }
    }

    public static List<DailyQuestionLogs> listQuestionLogs(SQLiteDatabase db, boolean isPrimary) {

        // Reads the questions_logs table, not questions_logs_v2, and converts each answering_time
        // with AppHelper's timestamp conversion. Each value is 1L for a correct answer and -1L
        // otherwise, which is the Long type insertAnswerLogs expects.
        List<DailyQuestionLogs> list = new ArrayList<>();

        String table = "questions_logs";
        String[] columns = {"accepted_id", "answered_correctly", "answering_time", "is_primary"};
        String sortOrder = "answering_time" + " ASC";

        Cursor c = db.query(table, columns, null, null, null,null, sortOrder, null);
        if(c != null && c.getCount() > 0) {
            c.moveToFirst();

            String acceptedId = c.getString(c.getColumnIndex("accepted_id"));
            int answeredCorrectly = c.getInt(c.getColumnIndex("answered_correctly"));
            long answeringTime = c.getLong(c.getColumnIndex("answering_time"));
            boolean rowIsPrimary = c.getInt(c.getColumnIndex("is_primary")) > 0;
            long appleTimestamp = AppHelper.toAppleTimestamp(answeringTime);
            int vehicleIndex = vehicleIndexFor(rowIsPrimary);
            Map<String, Object> map = new HashMap<>();
            long value = (answeredCorrectly > 0) ? 1L : -1L;
            // Within one group the map is keyed by accepted_id, so a repeated id in the same group
            // keeps only the last answer.
            map.put(acceptedId, value);
            list.add(new DailyQuestionLogs(appleTimestamp, vehicleIndex, map));

            while(c.moveToNext()){
                // A row joins the current group only when its answering_time equals the time of
                // the row that opened it; any other time starts a new DailyQuestionLogs entry. Each
                // group takes its vehicle index from the row that opened it. For example, the
                // times 100, 100, 100, 101 give two groups, starting at 100 and at 101.
                acceptedId = c.getString(c.getColumnIndex("accepted_id"));
                answeredCorrectly = c.getInt(c.getColumnIndex("answered_correctly"));
                long rowAnsweringTime = c.getLong(c.getColumnIndex("answering_time"));

                rowIsPrimary = c.getInt(c.getColumnIndex("is_primary")) > 0;

                if(rowAnsweringTime == answeringTime){

                    value = (answeredCorrectly > 0) ? 1L : -1L;
                    map.put(acceptedId, value);
                }
                else{
                    answeringTime = rowAnsweringTime;
                    appleTimestamp = AppHelper.toAppleTimestamp(answeringTime);
                    vehicleIndex = vehicleIndexFor(rowIsPrimary);
                    map = new HashMap<>();
                    value = (answeredCorrectly > 0) ? 1L : -1L;
                    map.put(acceptedId, value);
                    list.add(new DailyQuestionLogs(appleTimestamp, vehicleIndex, map));
                }
            }
            c.close();
        }
        return list;
    }

    /**
     * Returns one inner list per accepted_id, each holding that question's logged answers in date
     * order. The join keeps only logs whose question has a valid topic index in this instance's
     * set. For example, rows A@1, A@5, B@2 give [[A@1, A@5], [B@2]].
     */
    public List<List<LearningResult>> listAnsweredQuestionLogs() {

        List<List<LearningResult>> list = new ArrayList<>();

        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        // _id and accepted_id are qualified because both joined tables have them;
        // answered_correctly and date exist only in the log table.
        sb.append("questions_logs_v2").append(".").append("_id").append(",");
        sb.append("questions_logs_v2").append(".").append("accepted_id").append(",");
        sb.append("answered_correctly").append(",");
        sb.append("date");

        sb.append(" FROM ");
        sb.append("questions_logs_v2").append(" JOIN ").append("questions");
        sb.append(" ON ").append("questions_logs_v2").append(".").append("accepted_id").
                append("=").append("questions").append(".").append("accepted_id");

        // Built from the instance's isPrimary; this local variable hides the field of the same
        // name.
        String categoryFilter = (isPrimary) ? "questions.primary_topic_index" + ">=0" : "questions.secondary_topic_index" + ">=0";

        sb.append(" WHERE ").append(categoryFilter);

        sb.append(" ORDER BY ").append("questions_logs_v2").append(".").append("accepted_id").
                append(" ASC, ").append("date").append(" ASC");

        String sql = sb.toString();

        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            List<LearningResult> innerList = new ArrayList<>();
            list.add(innerList);
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            int answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            long answeringTime = cursor.getLong(cursor.getColumnIndex("date"));
            innerList.add(new LearningResult(id, acceptedId, answeredCorrectly, answeringTime));

            while(cursor.moveToNext()){

                id = cursor.getLong(cursor.getColumnIndex("_id"));
                String newAcceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                answeredCorrectly = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                answeringTime = cursor.getLong(cursor.getColumnIndex("date"));
                // Rows are sorted by accepted_id, so a change of id always starts a new inner
                // list, and no id appears in two lists.
                if(!acceptedId.equals(newAcceptedId)){

                    acceptedId = newAcceptedId;
                    innerList =new ArrayList<>();
                    list.add(innerList);
                }
                innerList.add(new LearningResult(id, newAcceptedId, answeredCorrectly, answeringTime));
            }
            cursor.close();
        }

        return list;
    }

//*********** test logs - end ***********

//*********** lifecycle - start ***********

    @Override
    public void onDatabaseReplaced(Context context) {
        // The parent's handling runs first. Then each reward preference that is set unlocks one
        // more category, up to five in total, and the dialog announces the update.
        super.onDatabaseReplaced(context);

        // unlock one more category for each reward already earned

        SharedPreferences appPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        // Read once and passed to every unlock call; it defaults to true when the preference was
        // never written.
        boolean analyticsEnabled = appPreferences.getBoolean("analytics_enabled_current_value", true);

        if(appPreferences.getBoolean("rate_done", false)){

            UnlockFullVersionFragment.unlockNextCategory(context, analyticsEnabled);
        }
        if(appPreferences.getBoolean("sharing_on_facebook_done", false)){

            UnlockFullVersionFragment.unlockNextCategory(context, analyticsEnabled);
        }
        if(appPreferences.getBoolean("like_us_on_facebook_done", false)){

            UnlockFullVersionFragment.unlockNextCategory(context, analyticsEnabled);
        }
        if(appPreferences.getBoolean("subscribe_done", false)){

            UnlockFullVersionFragment.unlockNextCategory(context, analyticsEnabled);
        }
        if(appPreferences.getBoolean("referral_count_opening_extra_category_done", false)) {

            UnlockFullVersionFragment.unlockNextCategory(context, analyticsEnabled);
        }

        // show() needs a context that can display dialogs, so this method and
        // fillSemiPersistentData, which calls it, must run with such a context.
        AppHelper.createDatabaseUpdatedDialog(context).show();
    }

//***********  lifecycle - end ***********

    public List<Question> randomUnansweredQuestions() {

        // Returns questions from unlocked categories whose count is exactly 0, in random order and
        // with no limit.
        String selection = "last_correct_attempts" + "=0";

        return listQuestionsJoined(selection, null, null, "RANDOM()", null);
    }

    public List<Question> questionsNeedingReview() {

        // Returns questions with a nonzero count, lowest first, with random order among equal
        // values. For example, -2 comes before -1, which comes before 1.
        String selection = "last_correct_attempts" + " <> 0";
        String orderBy = "last_correct_attempts" + " ASC, RANDOM()";

        return listQuestionsJoined(selection, null, null, orderBy, null);
    }

    public List<Question> retrieveQuestionsForCategories(long[] selectedGroupHeaders, int types, int count) {

        // An empty or null selection throws, because no condition could be built.
        if (selectedGroupHeaders == null || selectedGroupHeaders.length <= 0) {

            throw new RuntimeException("retrieveQuestionsForSeveralCategories(): no selectedGroupHeaders");
        }

        // Builds the condition in a string. For example, the headers {2, 5, -1} with types 1 give
        // "((primary_topic_index IN (2,5)) OR (is_flagged>0 ))" followed by " AND
        // (last_correct_attempts=0 )". The flagged group may be combined with topics or used
        // alone.
        StringBuilder sb = null;

        boolean areFlaggedQuestionsSelected = false;

        for (int i = 0; i < selectedGroupHeaders.length; i++) {

            // -1 selects the flagged questions group
            if (selectedGroupHeaders[i] == -1L) {

                areFlaggedQuestionsSelected = true;
            } else {
                if (sb == null) {

                    sb = new StringBuilder();
                    sb.append("(");
                    sb.append("(").append(topicIndexColumn).append(" IN (");
                    sb.append(selectedGroupHeaders[i]).append(",");
                } else {

                    sb.append(selectedGroupHeaders[i]).append(",");
                }
            }
        }

        if (sb != null) {
            // replace the last comma with close parenthesis
            sb.replace(sb.length() - 1, sb.length(), ")");
            // Closes the inner group that holds the IN list, giving "((primary_topic_index IN
            // (2,5))" with one parenthesis still open.
            sb.append(")");
        }

        if (areFlaggedQuestionsSelected) {

            if (sb != null) {
                sb.append(" OR (").append("is_flagged").append(">0 )");
            } else {
                sb = new StringBuilder();
                sb.append("(");
                sb.append("(").append("is_flagged").append(">0 )");
            }
        }

        // close off the whole expression
        sb.append(")");

        // types 1 keeps questions with a count of 0, types 2 keeps negative counts, and any other
        // value adds no filter.
        switch (types) {
            case 1:

                sb.append(" AND (");
                sb.append("last_correct_attempts").append("=0 )");
                break;
            case 2:

                sb.append(" AND (");
                sb.append("last_correct_attempts").append("<0 )");
                break;
            default:

                // no more filtering
                break;
        }

        String selection = sb.toString();

        // A count of 0 or less means no LIMIT. The query goes through listQuestions, so locked
        // categories are not excluded here.
        String limit = (count > 0) ? String.valueOf(count) : null;
        String orderBy = "RANDOM()";

        List<Question> list = listQuestions(selection, null, orderBy, limit);
        long seed = System.nanoTime();
        Collections.shuffle(list, new Random(seed));

        return list;
    }

    public List<Question> searchQuestions(String text) {

        // Matches the text at the start of a question or after a space, which is at the start of a
        // word, either in the question itself or in one of its answers. SQLite's LIKE ignores
        // ASCII case. The text is bound as an argument, but any % or _ in it still act as
        // wildcards. For example, "stop" matches "Stop here" and "Where to stop".
        String selection = "((question LIKE ? OR question LIKE ?) OR (accepted_id IN (SELECT accepted_id FROM answers WHERE answer LIKE ? OR answer LIKE ?)))";
        String[] selectionArgs = {text + "%", "% " + text + "%", text + "%", "% " + text + "%"};

        // Goes through the join, so only questions in unlocked categories are searched.
        return listQuestionsJoined(selection, selectionArgs, null, null, null);
    }

    //********** check whether a table exists - start ***********

    public static boolean tableExists(SQLiteDatabase db, String table){

        // Starts as true and becomes false when the lookup returns no cursor or no row; the table
        // name is bound as an argument.
        boolean result = true;


        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        if(cursor!=null) {

            if(cursor.getCount()>0) {

                cursor.close();
            }
            else {

                result = false;
                cursor.close();
            }
        }
        else{
            result = false;
        }
        return result;
    }

    public static boolean secondaryCategoriesTableExists(SQLiteDatabase db){

        return(tableExists(db, "secondary_categories"));
    }

    public boolean hasSecondaryCategories(){

        return(secondaryCategoriesTableExists(database));
    }

    public static boolean primaryCategoriesTableExists(SQLiteDatabase db){

        return(tableExists(db, "primary_categories"));
    }

    public static boolean testLogsTableExists(SQLiteDatabase db){

        return(tableExists(db, "test_logs"));
    }

    //********** check whether a table exists - end ***********

    // vehicle index for the build flavour and the primary or secondary categories
    private static int vehicleIndexFor(boolean isPrimary)
    {
        // The literal "adiWithHpt" begins with "adi", so only the adi branch can be reached and
        // the result is 4 for either flag. The other branches, which depend on isPrimary, would
        // apply only to a literal with a different prefix. A literal that matches no prefix
        // throws.
        int index;

        if ("adiWithHpt".startsWith("cars"))
        {
            if (isPrimary)
            {
                index = 0;
            }
            else
            {
                index = 1;
            }
        }
        else if ("adiWithHpt".startsWith("moto"))
        {
            index = 1;
        }
        else if ("adiWithHpt".startsWith("lgv"))
        {
            if (isPrimary)
            {
                index = 2;
            }
            else
            {
                index = 3;
            }
        }
        else if ("adiWithHpt".startsWith("pcv"))
        {
            index = 3;
        }
        else if ("adiWithHpt".startsWith("adi"))
        {
            index = 4;
        }
        else
        {
            throw new RuntimeException("Cannot determine vehicle index");
        }

        return index;
    }

    //********** owned items - start ***********

    //return id as long
    public long insertOwnedItem(String name, String uniqueId, String userId, boolean pendingFlag){
        // Returns the new row id, or -1 when the insert fails; the pending flag is stored as 1 or
        // 0.
        long l = -1;

        ContentValues values = new ContentValues();

        values.put("name", name);
        values.put("unique_id", uniqueId);
        values.put("user_id", userId);
        values.put("owned_item_need_upload", pendingFlag ? 1 : 0);

        l = database.insert("owned_items", null, values);

        return l;
    }

    public boolean ownedItemExists(String name){
        // True when at least one owned item has this name.
        boolean b = false;

        String [] projection = {BaseColumns._ID};
        String selection = "name" + "=?";
        String[] selectionArgs = {name};

        Cursor cursor = database.query("owned_items", projection, selection, selectionArgs, null, null, null, null);
        if (cursor != null && cursor.getCount()>0) {
            b = true;
            cursor.close();
        }

        return b;
    }

    //return array list of owned items
    public List<OwnedItem> getOwnedItemsNeedingUpload(){

        // Lists owned items still marked for upload, in no specified order.
        String selection = "owned_item_need_upload" + ">0";

        return listOwnedItems(selection, null);
    }

    public List<OwnedItem> listOwnedItems(String where, String orderBy) {

        // where and orderBy are raw SQL; null for both lists every owned item in SQLite's order.
        List<OwnedItem> list = new ArrayList<>();

        String [] projection = {BaseColumns._ID, "name", "unique_id", "user_id"};

        Cursor cursor = database.query("owned_items", projection, where, null, null, null, orderBy, null);
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {

                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
                String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                OwnedItem ownedItem = new OwnedItem(id, name, uniqueId, userId);
                list.add(ownedItem);

            } while (cursor.moveToNext());

            cursor.close();
        }

        return list;
    }

    public void setOwnedItemUploadFlag(long ownedItemId, boolean value){

        ContentValues values = new ContentValues();
        // Updates one owned item, found by _id.
        values.put("owned_item_need_upload", value ? 1 : 0);

        String where = BaseColumns._ID + "=?";
        String[] whereArgs = {String.valueOf(ownedItemId)};
        database.update("owned_items", values, where, whereArgs);
    }

    //********** owned items - end ***********

    //********** clear all flags - start ***********

    public void clearAllFlags(){

        // Unlike resetFlagsNow, this sets flagged_time to 0 and leaves the reset time in the
        // preferences unchanged.
        ContentValues values = new ContentValues();
        values.put("is_flagged", 0);
        values.put("flagged_time", 0);
        values.put("flagged_need_upload", 0);
        database.update("questions", values, null, null);
    }

    //********** clear all flags - end ***********

    //********** sign-out reset - start ***********

    // The semi-persistent data are the shipped tables whose rows the user changes (flags, streaks
    // and locks); the persistent data are the user's own tables. Each is refilled with the rows
    // the asset ships, so a signed-out device starts as a fresh install does.

    public void clearSemiPersistentData(){

        // Empties questions and this instance's category table, and clears the case-study marks.
        // fillSemiPersistentData must follow; until then question and category queries return
        // nothing.
        database.delete("questions", null, null);
        database.delete(categoryTable, null, null);
        context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * The table is chosen from the argument, so pass the same flag the instance was built with to
     * refill the table that clearSemiPersistentData emptied.
     */
    public void fillSemiPersistentData(boolean isPrimary){

        String table = (isPrimary) ? "primary_categories" : "secondary_categories";
        copyTablesFromAsset("questions", table);
        // The reward prefs stay set, so their unlocks are applied again as after a database replacement.
        onDatabaseReplaced(context);
    }

    public void clearPersistentData(){

        // Empties both log tables and the owned items; fillPersistentData refills them from the
        // asset.
        deleteAllTestLogs();
        deleteAllQuestionLogs();
        database.delete("owned_items", null, null);
    }

    public void fillPersistentData(){

        // copyTablesFromAsset uses plain INSERT, so these tables should be empty first. A row
        // whose key is already present makes execSQL throw.
        copyTablesFromAsset("test_logs", "questions_logs_v2", "owned_items");
    }

    private void copyTablesFromAsset(String... tables){

        // Copies the bundled asset to a cache file because ATTACH needs a file path, and an asset
        // inside the package has none.
        File file = new File(context.getCacheDir(), "theory_database_asset.db");
        try {
            InputStream in = context.getAssets().open("databases/theory_database.db");
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            // Copies in 8 KB chunks until read reports end of stream; any IOException is rethrown
            // as a RuntimeException.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("cannot copy the database asset", e);
        }

        // The path is bound as an argument. The asset's tables then become visible under the
        // schema name asset.
        database.execSQL("ATTACH DATABASE ? AS asset", new Object[]{file.getPath()});
        for (String table : tables) {
            // SELECT * copies columns by position, so each live table must have the same columns,
            // in the same order, as the table of the same name in the asset.
            database.execSQL("INSERT INTO " + table + " SELECT * FROM asset." + table);
        }
        // Detaches before deleting the file, so the connection no longer refers to it.
        database.execSQL("DETACH DATABASE asset");
        file.delete();
    }

    //********** sign-out reset - end ***********
}
