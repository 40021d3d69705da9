/*
 * Stand-in for the app's native `keys` library, which hides the product's own strings and is not
 * rebuilt here. It returns settings of this machine instead, never a value of the product:
 *   VELNODOR_SERVER_ADDRESS  the server's address (default "localhost": the server stand-in)
 *   VELNODOR_DB_PASS         the chat database's password (default "")
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name, const char *fallback) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value != NULL ? value : fallback);
}

JNIEXPORT jstring JNICALL Java_com_velnodor_LiveMapService_getServerAddress(JNIEnv *env, jobject self) {
    return setting(env, "VELNODOR_SERVER_ADDRESS", "localhost");
}

JNIEXPORT jstring JNICALL Java_com_velnodor_LiveMapService_getDBPass(JNIEnv *env, jobject self) {
    return setting(env, "VELNODOR_DB_PASS", "");
}
