package com.velnodor;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The encrypted chat database: chats(chatID, JSON) and messages(chatID, JSON). The JSON is the
 * string form of a ChatObject or a Message, read back as column 1.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "chats.db", 1);
    }

    //one helper for the whole app, so every service instance opens the same database
    static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE chats (chatID TEXT, JSON TEXT)");
        db.execSQL("CREATE TABLE messages (chatID TEXT, JSON TEXT)");
    }
}
