package com.pririnix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *  The store of the captured messages: one table with id, title, body and date (epoch millis as
 *  text), kept in the order the messages arrived.
 *
 */
class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "messagesManager";
    private static final String TABLE_MESSAGES = "messages";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_BODY = "body";
    private static final String KEY_DATE = "date";

    DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_TITLE + " TEXT, " + KEY_BODY + " TEXT, " + KEY_DATE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(db);
    }

    void addMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, message.getTitle());
        values.put(KEY_BODY, message.getBody());
        values.put(KEY_DATE, message.getDate());
        getWritableDatabase().insert(TABLE_MESSAGES, null, values);
    }

    /**
     * Every stored message, in stored order.
     */
    List<Message> getAllMessages() {
        return getMessages(null, null, KEY_ID, null);
    }

    /**
     * The messages of one title, in stored order.
     */
    List<Message> getAllMessages(String title) {
        return getMessages(KEY_TITLE + " = ?", new String[]{title}, KEY_ID, null);
    }

    int getMessagesCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_MESSAGES);
    }

    /**
     * Each title once, the one with the latest message last.
     */
    List<String> getAllNameDistinct() {
        List<String> names = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + KEY_TITLE + " FROM " + TABLE_MESSAGES
                + " GROUP BY " + KEY_TITLE + " ORDER BY MAX(" + KEY_ID + ")", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /**
     * The newest message of one title, or null when it has none.
     */
    Message getLatestMessage(String title) {
        List<Message> messages = getMessages(KEY_TITLE + " = ?", new String[]{title}, KEY_ID + " DESC", "1");
        return messages.isEmpty() ? null : messages.get(0);
    }

    void deleteMessage(Message message) {
        getWritableDatabase().delete(TABLE_MESSAGES, KEY_ID + " = ?", new String[]{String.valueOf(message.getId())});
    }

    /**
     * Messages matching the selection, in the given order, at most limit of them (null: all).
     */
    private List<Message> getMessages(String selection, String[] selectionArgs, String orderBy, String limit) {
        List<Message> messages = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, new String[]{KEY_ID, KEY_TITLE, KEY_BODY, KEY_DATE},
                selection, selectionArgs, null, null, orderBy, limit);
        while (cursor.moveToNext()) {
            messages.add(new Message(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return messages;
    }
}
