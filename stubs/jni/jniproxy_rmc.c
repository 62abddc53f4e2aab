/*
 * Stand-in for the RMC SDK's native core (an ad and affiliate link service, which is not rebuilt
 * here). It holds the natives that the Java side calls and keeps one result, as the real core
 * does: the app* calls reach no RMC server, print what they were given and finish at once with
 * 0 and ""; the HTTP events that JavaUtilEvent hands on set the result from what they carry.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int done;
static int result;
static char *message;

static void set_result(int is_done, int value, const char *text, size_t length)
{
	free(message);
	message = malloc(length + 1);
	memcpy(message, text, length);
	message[length] = '\0';
	result = value;
	done = is_done;
}

/* Prints "rmc name(arg, arg, ...)" to stderr. */
static void print_call(JNIEnv *env, const char *name, int count, jstring *args)
{
	fprintf(stderr, "rmc %s(", name);
	for (int i = 0; i < count; i++) {
		const char *text = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : NULL;
		fprintf(stderr, "%s%s", i ? ", " : "", text ? text : "null");
		if (text) (*env)->ReleaseStringUTFChars(env, args[i], text);
	}
	fprintf(stderr, ")\n");
}

/* An app* call reaches no server: it finishes at once with 0 and "". */
static jint app_call(JNIEnv *env, const char *name, int count, jstring *args)
{
	print_call(env, name, count, args);
	set_result(1, 0, "", 0);
	return 0;
}

JNIEXPORT void JNICALL Java_jp_jalletia_rmc_RMCManager_init(JNIEnv *env, jclass cls, jstring package_name)
{
	print_call(env, "init", 1, &package_name);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appInit(JNIEnv *env, jclass cls, jstring server_url,
	jstring bl_scheme, jstring os, jstring term_id, jstring user_id, jstring asp_user_id, jstring asp_password)
{
	jstring args[] = { server_url, bl_scheme, os, term_id, user_id, asp_user_id, asp_password };
	return app_call(env, "appInit", 7, args);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appCheck(JNIEnv *env, jclass cls, jstring param1,
	jstring param2, jstring os, jstring term_id, jstring user_id)
{
	jstring args[] = { param1, param2, os, term_id, user_id };
	return app_call(env, "appCheck", 5, args);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appStart(JNIEnv *env, jclass cls, jstring launch_param,
	jstring url, jstring os, jstring term_id, jstring user_id)
{
	jstring args[] = { launch_param, url, os, term_id, user_id };
	return app_call(env, "appStart", 5, args);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appEnd(JNIEnv *env, jclass cls, jstring launch_param,
	jstring url, jstring os, jstring term_id, jstring user_id, jstring phase)
{
	jstring args[] = { launch_param, url, os, term_id, user_id, phase };
	return app_call(env, "appEnd", 6, args);
}

JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_appRegist(JNIEnv *env, jclass cls, jstring url_scheme)
{
	return app_call(env, "appRegist", 1, &url_scheme);
}

/* Writes the result into obj; returns 1 once the last call has finished (and clears that), else 0. */
JNIEXPORT jint JNICALL Java_jp_jalletia_rmc_RMCManager_checkConnectResult(JNIEnv *env, jclass cls, jobject obj)
{
	jclass type = (*env)->GetObjectClass(env, obj);
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, type, "result", "I"), result);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, type, "message", "Ljava/lang/String;"),
		(*env)->NewStringUTF(env, message ? message : ""));
	if (!done) return 0;
	done = 0;
	return 1;
}

JNIEXPORT void JNICALL Java_jp_jalletia_rmc_JavaUtilEvent_eventHttpResponce(JNIEnv *env, jclass cls, jint status_code)
{
	set_result(0, status_code, "", 0);
}

JNIEXPORT void JNICALL Java_jp_jalletia_rmc_JavaUtilEvent_eventHttpReceiveData(JNIEnv *env, jclass cls, jbyteArray data)
{
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	set_result(0, result, (const char *) bytes, length);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_jp_jalletia_rmc_JavaUtilEvent_eventHttpFinish(JNIEnv *env, jclass cls)
{
	done = 1;
}

/* The message names the error's title, then its text: "title: text". */
JNIEXPORT void JNICALL Java_jp_jalletia_rmc_JavaUtilEvent_eventHttpError(JNIEnv *env, jclass cls, jstring title, jstring msg)
{
	const char *t = (*env)->GetStringUTFChars(env, title, NULL);
	const char *m = (*env)->GetStringUTFChars(env, msg, NULL);
	size_t length = strlen(t) + 2 + strlen(m);
	char *text = malloc(length + 1);
	snprintf(text, length + 1, "%s: %s", t, m);
	set_result(1, -1, text, length);
	free(text);
	(*env)->ReleaseStringUTFChars(env, title, t);
	(*env)->ReleaseStringUTFChars(env, msg, m);
}
