/*
 * Stand-in for the vendor's activation library "MTPOpenOffice" (JNI), which
 * cannot be had. It holds the four native methods of lorrevia.MTP_OoLibrary
 * and never activates: no licence path, key, option, file, environment
 * variable or setting is read, so startSuppressingDialogs always fails and
 * MTPOpenOffice stops with 22 ("Library not activated, cancelling").
 */
#include <jni.h>

#define STAND_IN_VERSION 1
#define NOT_ACTIVATED 1

JNIEXPORT jint JNICALL Java_lorrevia_MTP_1OoLibrary_initializeLibrary(JNIEnv *env, jclass cls,
	jstring licPath1, jstring licPath2, jstring licPath3, jstring licPath4, jint useChinese)
{
	return NOT_ACTIVATED;
}

JNIEXPORT jint JNICALL Java_lorrevia_MTP_1OoLibrary_getLibraryVersion(JNIEnv *env, jclass cls)
{
	return STAND_IN_VERSION;
}

JNIEXPORT jint JNICALL Java_lorrevia_MTP_1OoLibrary_startSuppressingDialogs(JNIEnv *env, jclass cls)
{
	return NOT_ACTIVATED;
}

JNIEXPORT jint JNICALL Java_lorrevia_MTP_1OoLibrary_stopSuppressingDialogs(JNIEnv *env, jclass cls)
{
	return 0;
}
