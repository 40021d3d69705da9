package net.sqlcipher;

/**
 * Stand-in for SQLCipher's cursor type: SQLCipher's native library needs Android's own libc and
 * can't load on this machine's JVM, so the stand-in hands on to android.database.sqlite.
 */
public interface Cursor extends android.database.Cursor {
}
