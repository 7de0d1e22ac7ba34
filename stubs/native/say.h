/* Stand-in helper shared by the native stand-ins: logs one line through android.util.Log.d. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *tag, const char *fmt, ...)
{
	char line[512];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring jtag = (*env)->NewStringUTF(env, tag);
	jstring jline = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, d, jtag, jline);
	(*env)->DeleteLocalRef(env, jline);
	(*env)->DeleteLocalRef(env, jtag);
	(*env)->DeleteLocalRef(env, log);
}
