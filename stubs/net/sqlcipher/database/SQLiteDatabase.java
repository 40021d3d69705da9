package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

/**
 * Stand-in for SQLCipher's database: SQLCipher's native library needs Android's own libc and can't
 * load on this machine's JVM, so each call hands on to android.database.sqlite, unencrypted.
 */
public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** SQLCipher loads its native library here; android.database.sqlite needs none. */
    public static void loadLibs(Context context) {
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new ResultCursor(database.rawQuery(sql, selectionArgs));
    }

    public void close() {
        database.close();
    }

    private static class ResultCursor extends CursorWrapper implements Cursor {
        ResultCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
