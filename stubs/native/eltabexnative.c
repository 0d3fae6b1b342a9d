/*
 * Stand-in for the maker's native renderer library (not available), loaded by the
 * application as "eltabexnative": serves the native methods of eltabex.EltaBex that tell the
 * library its install folder and the folders where it finds its resources. The stand-in has no
 * renderer; it keeps the folders it is given and does nothing else with them.
 */
#include <jni.h>
#include <string.h>

#define MAX_DIRS 16
#define DIR_LEN 4096

static char s_installDir[DIR_LEN];
static char s_resourceDirs[MAX_DIRS][DIR_LEN];
static int s_numResourceDirs;

/* Copies a Java string into buf (cut to the buffer's size); a null string gives "". */
static void copyString(JNIEnv *env, jstring str, char *buf, size_t size)
{
	buf[0] = '\0';
	if (str == NULL)
		return;
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	if (chars == NULL)
		return;
	strncpy(buf, chars, size - 1);
	buf[size - 1] = '\0';
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

/* private static native void setNativeInstallDir(String installDir); */
JNIEXPORT void JNICALL Java_eltabex_EltaBex_setNativeInstallDir(JNIEnv *env, jclass cls, jstring installDir)
{
	(void) cls;
	copyString(env, installDir, s_installDir, sizeof s_installDir);
}

/* private static native void addNativeResourceDir(String dir); */
JNIEXPORT void JNICALL Java_eltabex_EltaBex_addNativeResourceDir(JNIEnv *env, jclass cls, jstring dir)
{
	(void) cls;
	if (s_numResourceDirs >= MAX_DIRS)
		return;
	copyString(env, dir, s_resourceDirs[s_numResourceDirs], DIR_LEN);
	s_numResourceDirs++;
}
