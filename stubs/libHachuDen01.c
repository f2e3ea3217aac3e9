/*
 * Stand-in for libHachuDen01, the game's native engine and OpenGL renderer, which is not rebuilt.
 * It implements every native method the Java side declares, plainly:
 *  - jniInit, jniSurfaceChanged and jniDrag keep their values; jniKeyDown consumes no key (0).
 *  - jniSendCommand keeps the commands it is given, the last one last. "debug_cmd,TEXT" makes the engine answer: TEXT ending
 *    in ".ogg" becomes the next sound effect, any other TEXT the next response.
 *  - jniDraw returns 1 while a response or a sound effect waits; jniPeekResponse and jniGetSE
 *    hand the waiting one over once, else "".
 *  - jniSave writes a small save file in IniProfile form (lv, ct = saves so far, serial);
 *    jniLoad reads it back (index 0xffff starts afresh); jniSavefileInfo returns its text.
 *  - jniGetText returns the text of entry assets/<name> of the given apk (via java.util.zip).
 * EngineProbe_* let tests see what the app handed to the engine (the commands since the last look).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *command_log = NULL;
static char *response = NULL;
static char *sound = NULL;
static char *cfg_path = NULL, *cache_dir = NULL, *game_dir = NULL;
static int surface_w, surface_h, drag_x, drag_y;
static int save_count = 0;

static char *dup_jstring(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (s == NULL) return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static void set_string(char **slot, char *value)
{
	free(*slot);
	*slot = value;
}

/* hands the waiting text over once */
static jstring take(JNIEnv *env, char **slot)
{
	jstring r = (*env)->NewStringUTF(env, *slot ? *slot : "");
	set_string(slot, NULL);
	return r;
}

static char *read_file(const char *path)
{
	FILE *f = fopen(path, "rb");
	long n;
	char *buf;
	if (f == NULL) return NULL;
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = malloc(n + 1);
	n = (long)fread(buf, 1, n, f);
	buf[n] = 0;
	fclose(f);
	return buf;
}

#define GL_METHOD(ret, name) JNIEXPORT ret JNICALL Java_com_gmail_g30310_HachuDen01_MyGLSurfaceView_##name

GL_METHOD(jint, jniKeyDown)(JNIEnv *env, jobject self, jint keycode)
{
	return 0;
}

GL_METHOD(void, jniSendCommand)(JNIEnv *env, jobject self, jstring cmd)
{
	char *c = dup_jstring(env, cmd);
	size_t used = command_log ? strlen(command_log) : 0;
	if (c == NULL) return;
	if (strncmp(c, "debug_cmd,", 10) == 0) {
		const char *text = c + 10;
		size_t n = strlen(text);
		if (n >= 4 && strcmp(text + n - 4, ".ogg") == 0)
			set_string(&sound, strdup(text));
		else
			set_string(&response, strdup(text));
	}
	command_log = realloc(command_log, used + strlen(c) + 2);
	sprintf(command_log + used, "%s\n", c);
	free(c);
}

GL_METHOD(void, jniDrag)(JNIEnv *env, jobject self, jint x, jint y)
{
	drag_x = x;
	drag_y = y;
}

GL_METHOD(jstring, jniPeekResponse)(JNIEnv *env, jobject self)
{
	return take(env, &response);
}

GL_METHOD(jstring, jniGetSE)(JNIEnv *env, jobject self)
{
	return take(env, &sound);
}

GL_METHOD(void, jniInit)(JNIEnv *env, jobject self, jstring cfg, jstring cache, jstring game)
{
	set_string(&cfg_path, dup_jstring(env, cfg));
	set_string(&cache_dir, dup_jstring(env, cache));
	set_string(&game_dir, dup_jstring(env, game));
}

GL_METHOD(void, jniSurfaceChanged)(JNIEnv *env, jobject self, jint w, jint h)
{
	surface_w = w;
	surface_h = h;
}

GL_METHOD(jint, jniDraw)(JNIEnv *env, jobject self)
{
	return (response != NULL || sound != NULL) ? 1 : 0;
}

GL_METHOD(jint, jniLoad)(JNIEnv *env, jobject self, jstring path, jint index)
{
	char *p, *text, *ct;
	save_count = 0;
	if (index == 0xffff) return 0;
	p = dup_jstring(env, path);
	text = p ? read_file(p) : NULL;
	free(p);
	if (text == NULL) return 0;
	ct = strstr(text, "ct=");
	if (ct != NULL) save_count = atoi(ct + 3);
	free(text);
	return 1;
}

GL_METHOD(jint, jniSave)(JNIEnv *env, jobject self, jstring path, jint index)
{
	char *p = dup_jstring(env, path);
	FILE *f = p ? fopen(p, "w") : NULL;
	free(p);
	if (f == NULL) return 0;
	save_count++;
	fprintf(f, "lv=1\nct=%d\nserial=%d\n", save_count, (int)index);
	fclose(f);
	return 1;
}

JNIEXPORT jstring JNICALL Java_com_gmail_g30310_HachuDen01_GameInfoActivity_jniSavefileInfo(JNIEnv *env, jobject self, jstring path)
{
	char *p = dup_jstring(env, path);
	char *text = p ? read_file(p) : NULL;
	jstring r = (*env)->NewStringUTF(env, text ? text : "");
	free(p);
	free(text);
	return r;
}

/* new String(zip.getInputStream(entry).readAllBytes(), "UTF-8") for assets/<name>, "" when absent */
static jstring get_text(JNIEnv *env, jstring apk, jstring name)
{
	jclass zipClass = (*env)->FindClass(env, "java/util/zip/ZipFile");
	jclass streamClass = (*env)->FindClass(env, "java/io/InputStream");
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jobject zip, entry, in, bytes;
	jstring result = NULL;
	char *n = dup_jstring(env, name);
	char entryName[1024];

	snprintf(entryName, sizeof(entryName), "assets/%s", n ? n : "");
	free(n);
	zip = (*env)->NewObject(env, zipClass, (*env)->GetMethodID(env, zipClass, "<init>", "(Ljava/lang/String;)V"), apk);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return (*env)->NewStringUTF(env, "");
	}
	entry = (*env)->CallObjectMethod(env, zip, (*env)->GetMethodID(env, zipClass, "getEntry", "(Ljava/lang/String;)Ljava/util/zip/ZipEntry;"),
		(*env)->NewStringUTF(env, entryName));
	if (entry != NULL) {
		in = (*env)->CallObjectMethod(env, zip, (*env)->GetMethodID(env, zipClass, "getInputStream", "(Ljava/util/zip/ZipEntry;)Ljava/io/InputStream;"), entry);
		bytes = (*env)->CallObjectMethod(env, in, (*env)->GetMethodID(env, streamClass, "readAllBytes", "()[B"));
		result = (*env)->NewObject(env, stringClass, (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V"),
			bytes, (*env)->NewStringUTF(env, "UTF-8"));
	}
	(*env)->CallVoidMethod(env, zip, (*env)->GetMethodID(env, zipClass, "close", "()V"));
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		result = NULL;
	}
	return result ? result : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_gmail_g30310_HachuDen01_ConfigActivity_jniGetText(JNIEnv *env, jobject self, jstring apk, jstring name)
{
	return get_text(env, apk, name);
}

JNIEXPORT jstring JNICALL Java_com_gmail_g30310_HachuDen01_OnlineBackupActivity_jniGetText(JNIEnv *env, jobject self, jstring apk, jstring name)
{
	return get_text(env, apk, name);
}

/* for tests: the commands handed to the engine since the last call, one a line */
JNIEXPORT jstring JNICALL Java_com_gmail_g30310_HachuDen01_EngineProbe_commands(JNIEnv *env, jclass cls)
{
	return take(env, &command_log);
}

JNIEXPORT jstring JNICALL Java_com_gmail_g30310_HachuDen01_EngineProbe_lastDrag(JNIEnv *env, jclass cls)
{
	char buf[64];
	snprintf(buf, sizeof(buf), "%d,%d", drag_x, drag_y);
	return (*env)->NewStringUTF(env, buf);
}
