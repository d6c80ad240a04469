/*
 * Reads and updates the app's bundled SQLite database, opened through SQLiteAssetHelper as
 * hpt_database.db at version 5. The constructor opens one writable connection and keeps it in the
 * public database field, which every instance method uses. The static methods instead work on a
 * connection the caller passes in. Rows from the videos table become VideoItem objects, and the
 * red_circles rows for one obstacle become a time-ordered RedCircleFrame list plus a start and end
 * time. The remaining methods change scores and lock flags or count rows.
 */
package com.lanrizo.hptlibrary.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanrizo.hptlibrary.auxiliary.RedCircleFrame;
import com.lanrizo.hptlibrary.auxiliary.VideoItem;
import com.lanrizo.hptlibrary.db.dbassethelper.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.List;

public class HptDatabaseHelper extends SQLiteAssetHelper {

    /**
     * Opened once in the constructor and shared by all instance methods.
     */
    public SQLiteDatabase database;

    /**
     * Runs any SQL text and returns two cursors. Index 0 holds the result rows, left null when the
     * query yields none or fails. Index 1 always holds a one-row cursor whose single column says
     * Success or carries the exception message.
     */
    public ArrayList<Cursor> executeRawQuery(String query) {
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        String[] columnNames = new String[]{"mesage"};
        ArrayList<Cursor> cursors = new ArrayList<Cursor>(2);
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        // Both slots are filled with null first so that set(0) and set(1) work in any order.
        cursors.add(null);
        cursors.add(null);
        Cursor cursor = null;
        try {
            cursor = sqlDB.rawQuery(query, null);
            matrixCursor.addRow(new Object[]{"Success"});
            cursors.set(1, matrixCursor);
            if (cursor != null && cursor.getCount() > 0) {
                cursors.set(0, cursor);
                // The result cursor is handed back already positioned on its first row.
                cursor.moveToFirst();
            }
        } catch (SQLException sqlEx) {
            Log.d("printing exception", "" + sqlEx.getMessage());
            // Concatenating with an empty string turns a null message into the text null instead
            // of storing a null value.
            matrixCursor.addRow(new Object[]{"" + sqlEx.getMessage()});
            cursors.set(1, matrixCursor);
        } catch (Exception ex) {
            Log.d("printing exception", "" + ex.getMessage());
            matrixCursor.addRow(new Object[]{"" + ex.getMessage()});
            cursors.set(1, matrixCursor);
        } finally {
            // A cursor that is not handed back, having no rows or failing, is closed here.
            if (cursor != null && cursors.get(0) != cursor) cursor.close();
        }
        return cursors;
    }



    public HptDatabaseHelper(Context context) {
        super(context, "hpt_database.db", null, 5);
        // Opening here means constructing the helper already does disk work, and an open failure
        // surfaces from the constructor.
        database = this.getWritableDatabase();
    }

    /**
     * Returns every video row in ascending _id order; an empty table gives an empty list, never
     * null.
     */
    public List<VideoItem> getAllVideos() {
        List<VideoItem> videos = new ArrayList<VideoItem>();
        String[] columns = new String[] {
                "_id",
                "video_name",
                "thumbnail_name",
                "frames_per_second",
                "original_width",
                "original_height",
                "video_length",
                "user_score",
                "is_locked"
        };
        String orderBy = "_id ASC";
        Cursor cursor = database.query("videos", columns, null, null, null, null, orderBy, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            // The do-while reads the first row before testing moveToNext, which is correct because
            // the count check above guarantees a first row.
            cursor.moveToFirst();
            do {
                int videoId = cursor.getInt(cursor.getColumnIndex("_id"));
                String videoName = cursor.getString(cursor.getColumnIndex("video_name"));
                String thumbnailName = cursor.getString(cursor.getColumnIndex("thumbnail_name"));
                float framesPerSecond = cursor.getFloat(cursor.getColumnIndex("frames_per_second"));
                int originalWidth = cursor.getInt(cursor.getColumnIndex("original_width"));
                int originalHeight = cursor.getInt(cursor.getColumnIndex("original_height"));
                double videoLength = cursor.getDouble(cursor.getColumnIndex("video_length"));
                int userScore = cursor.getInt(cursor.getColumnIndex("user_score"));
                // is_locked is stored as an integer; any value above 0 counts as locked.
                boolean isLocked = cursor.getInt(cursor.getColumnIndex("is_locked")) > 0;
                videos.add(new VideoItem(videoId, videoName, thumbnailName, framesPerSecond, originalWidth, originalHeight, videoLength, userScore, isLocked));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return videos;
    }

    /**
     * Same row mapping as getAllVideos, with the caller's WHERE clause, arguments, ordering and
     * limit passed straight to SQLiteDatabase.query; null for any of them means no filter, default
     * order or no limit.
     */
    public List<VideoItem> queryVideos(String selection, String[] selectionArgs, String orderBy, String limit) {
        List<VideoItem> videos = new ArrayList<VideoItem>();
        String[] columns = new String[] {
                "_id",
                "video_name",
                "thumbnail_name",
                "frames_per_second",
                "original_width",
                "original_height",
                "video_length",
                "user_score",
                "is_locked"
        };
        Cursor cursor = database.query("videos", columns, selection, selectionArgs, null, null, orderBy, limit);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                int videoId = cursor.getInt(cursor.getColumnIndex("_id"));
                String videoName = cursor.getString(cursor.getColumnIndex("video_name"));
                String thumbnailName = cursor.getString(cursor.getColumnIndex("thumbnail_name"));
                float framesPerSecond = cursor.getFloat(cursor.getColumnIndex("frames_per_second"));
                int originalWidth = cursor.getInt(cursor.getColumnIndex("original_width"));
                int originalHeight = cursor.getInt(cursor.getColumnIndex("original_height"));
                double videoLength = cursor.getDouble(cursor.getColumnIndex("video_length"));
                int userScore = cursor.getInt(cursor.getColumnIndex("user_score"));
                boolean isLocked = cursor.getInt(cursor.getColumnIndex("is_locked")) > 0;
                videos.add(new VideoItem(videoId, videoName, thumbnailName, framesPerSecond, originalWidth, originalHeight, videoLength, userScore, isLocked));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return videos;
    }

    /**
     * Scans every time for one obstacle and returns {earliest, latest}, e.g. rows 1.5, 0.8 and 2.4
     * give {0.8, 2.4}; throws RuntimeException when the obstacle has no rows.
     */
    public double[] getStartAndEndTimes(int obstacleId) {
        String[] columns = {"time"};
        String selection = "obstacle_id=" + obstacleId;
        Cursor cursor = database.query("red_circles", columns, selection, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            // -1 marks a value not yet set, so stored times are treated as non-negative.
            double startTime = -1.;
            double endTime = -1.;
            cursor.moveToFirst();
            do {
                double time = cursor.getDouble(cursor.getColumnIndex("time"));
                if (startTime < 0.) {
                    startTime = time;
                }
                else {
                    startTime = Math.min(time, startTime);
                }
                if (endTime < 0.) {
                    endTime = time;
                }
                else {
                    endTime = Math.max(time, endTime);
                }
            } while (cursor.moveToNext());
            cursor.close();
            // Throws when the smallest or largest value seen is negative.
            if ((startTime < 0.) || (endTime < 0.)) {
                throw new RuntimeException("(retrieveStartAndEndTimesOfObstacle) negative times: " + startTime + ", " + endTime);
            }
            return new double[] {startTime, endTime};
        }
        else {
            if (cursor != null) cursor.close();
            throw new RuntimeException("(retrieveStartAndEndTimesOfObstacle) no times for obstacle: " + obstacleId);
        }


    }

    /**
     * Sorted by time ascending, which RedCircleView's search over adjacent pairs depends on; an
     * obstacle with no rows gives an empty list.
     */
    public ArrayList<RedCircleFrame> getRedCircles(int obstacleId) {
        ArrayList<RedCircleFrame> frames = new ArrayList<RedCircleFrame>();
        String[] columns = {
                "_id",
                "center_x",
                "center_y",
                "inner_radius",
                "time"
        };
        String selection = "obstacle_id=" + obstacleId;
        Cursor cursor = database.query("red_circles", columns, selection, null, null, null, "time ASC", null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            do {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                double centerX = cursor.getDouble(cursor.getColumnIndex("center_x"));
                double centerY = cursor.getDouble(cursor.getColumnIndex("center_y"));
                double innerRadius = cursor.getDouble(cursor.getColumnIndex("inner_radius"));
                double time = cursor.getDouble(cursor.getColumnIndex("time"));
                // The row's _id becomes the frame id.
                RedCircleFrame frame = new RedCircleFrame(id, centerX, centerY, innerRadius, time);
                frames.add(frame);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return frames;
    }

    public void setUserScore(int videoId, int userScore) {
        ContentValues values = new ContentValues();
        values.put("user_score", userScore);
        // videoId is an int, so joining it into the WHERE clause gives a plain numeric comparison.
        database.update("videos", values, "_id=" + videoId, null);
    }

    public void resetUserScores() {
        ContentValues values = new ContentValues();
        values.put("user_score", 0);
        // A null WHERE clause applies the update to every row.
        database.update("videos", values, null, null);
    }

    public void unlockAllVideos() {
        ContentValues values = new ContentValues();
        values.put("is_locked", 0);
        database.update("videos", values, null, null);
    }

    /**
     * Static so it can run on a connection the caller already holds; LIKE '%cgi%' matches cgi
     * anywhere in the name and, under SQLite's default LIKE, ignores ASCII case.
     */
    public static void unlockCgiVideos(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("is_locked", 0);
        database.update("videos", values, "video_name LIKE '%cgi%'", null);
    }

    /**
     * Returns the number of videos whose name contains cgi, or -1 when the query gives no cursor
     * row; a count query normally returns exactly one row, so zero matches give 0.
     */
    public static int countCgiVideos(SQLiteDatabase localDatabase) {
        String[] columns = new String[] {"Count(*)"};
        String selection = "video_name LIKE \'%cgi%\'";
        Cursor cursor = localDatabase.query("videos", columns, selection, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            // The column is found by the expression text Count(*), which SQLite uses as the result
            // column's name.
            int count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
            return count;
        }
        return -1;
    }


    /**
     * Counts all rows in videos, with the same -1 fallback as countCgiVideos.
     */
    public int countVideos() {
        String[] columns = new String[] {"Count(*)"};
        Cursor cursor = database.query("videos", columns, null, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            int count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
            return count;
        }
        return -1;
    }

    public int countUnlockedVideos() {
        String[] columns = new String[] {"Count(*)"};
        // 0 in is_locked means unlocked, matching the is_locked > 0 test in the video queries.
        String selection = "is_locked=0";
        Cursor cursor = database.query("videos", columns, selection, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            int count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
            return count;
        }
        return -1;
    }

    /**
     * Applies both filters at once: the name contains cgi and is_locked is 0, using the same -1
     * fallback.
     */
    public static int countUnlockedCgiVideos(SQLiteDatabase localDatabase) {
        String[] columns = new String[] {"Count(*)"};
        String selection = "(video_name LIKE \'%cgi%\' ) AND (is_locked=0 )";
        Cursor cursor = localDatabase.query("videos", columns, selection, null, null, null, null, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();
            int count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
            return count;
        }
        return -1;
    }
}
