/*
 * Stores one last-post time per topic id in a local SQLite table. loadTopic returns a Topic2 or
 * null, and saveTopic inserts or replaces the row for that id. Both methods close the helper when
 * done, so the next call opens the database again. Raising DATABASE_VERSION drops the table
 * through onUpgrade and loses every cached row.
 */
package com.lordavex.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lordavex.cache.model.Topic2;

/**
 * Local cache of the last post time seen for each topic, one row per topic id.
 */
public class TopicsDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "topics.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_TOPICS = "topics";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_LAST_POST_ADDED = "last_post_added";

    public TopicsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With id as INTEGER PRIMARY KEY, a second save for the same topic conflicts, which is
        // what CONFLICT_REPLACE in saveTopic relies on.
        db.execSQL("CREATE TABLE " + TABLE_TOPICS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_LAST_POST_ADDED + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: the table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPICS);
        onCreate(db);
    }

    /**
     * Returns null when the topic is not cached.
     */
    public Topic2 loadTopic(int topicId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_TOPICS, new String[]{COLUMN_LAST_POST_ADDED}, COLUMN_ID + " = ?",
                new String[]{String.valueOf(topicId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // Index 0 is the only column the query asked for.
                return new Topic2(topicId, cursor.getString(0));
            }
            return null;
        } finally {
            cursor.close();
            // The cursor is closed before the database, and both close even when the method
            // returns early.
            close();
        }
    }

    /**
     * Inserts the topic, or replaces the row already cached for its id.
     */
    public void saveTopic(Topic2 topic) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, topic.getId());
        values.put(COLUMN_LAST_POST_ADDED, topic.getLastPostAddedDate());
        try {
            // On a clash of ids, the old row is removed and the new one inserted.
            getWritableDatabase().insertWithOnConflict(TABLE_TOPICS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }
}
