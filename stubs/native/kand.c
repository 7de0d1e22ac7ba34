/*
 * Stand-in for the native engine libkand.so, which is not in the repository.
 * Every Kernel native logs its name and arguments under the tag "KAND".
 * GyroUpdateHandler asks for no pause, ShaderReload succeeds, and rungame
 * draws one frame through Kernel.DrawIt() and returns.
 */
#include "say.h"

#define K(name) Java_com_elbetor_sickbricks_Kernel_##name

JNIEXPORT void JNICALL K(glInit)(JNIEnv *env, jobject ker) { say(env, "KAND", "glInit()"); }
JNIEXPORT void JNICALL K(alInit)(JNIEnv *env, jobject ker) { say(env, "KAND", "alInit()"); }
JNIEXPORT void JNICALL K(glRender)(JNIEnv *env, jobject ker) { say(env, "KAND", "glRender()"); }
JNIEXPORT void JNICALL K(DrawItEnd)(JNIEnv *env, jobject ker) { say(env, "KAND", "DrawItEnd()"); }
JNIEXPORT void JNICALL K(menuButtonPressed)(JNIEnv *env, jobject ker) { say(env, "KAND", "menuButtonPressed()"); }
JNIEXPORT void JNICALL K(searchButtonPressed)(JNIEnv *env, jobject ker) { say(env, "KAND", "searchButtonPressed()"); }
JNIEXPORT void JNICALL K(backButtonPressed)(JNIEnv *env, jobject ker) { say(env, "KAND", "backButtonPressed()"); }

JNIEXPORT void JNICALL K(setDownloadProgress)(JNIEnv *env, jobject ker, jfloat progress)
{
	say(env, "KAND", "setDownloadProgress(%g)", progress);
}

JNIEXPORT void JNICALL K(glResize)(JNIEnv *env, jobject ker, jint w, jint h, jfloat ratio, jfloat density)
{
	say(env, "KAND", "glResize(%d, %d, %g, %g)", w, h, ratio, density);
}

JNIEXPORT void JNICALL K(rungame)(JNIEnv *env, jobject ker)
{
	say(env, "KAND", "rungame()");
	jclass kernel = (*env)->GetObjectClass(env, ker);
	(*env)->CallVoidMethod(env, ker, (*env)->GetMethodID(env, kernel, "DrawIt", "()V"));
}

JNIEXPORT void JNICALL K(collectHttpError)(JNIEnv *env, jclass kernel, jint error)
{
	say(env, "KAND", "collectHttpError(%d)", error);
}

JNIEXPORT void JNICALL K(TouchEventHandler)(JNIEnv *env, jobject ker, jint id, jint action, jint x, jint y)
{
	say(env, "KAND", "TouchEventHandler(%d, %d, %d, %d)", id, action, x, y);
}

JNIEXPORT jboolean JNICALL K(GyroUpdateHandler)(JNIEnv *env, jobject ker, jfloat x, jfloat y, jfloat z)
{
	say(env, "KAND", "GyroUpdateHandler(%g, %g, %g)", x, y, z);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL K(NativeTexFree)(JNIEnv *env, jobject ker, jint tex)
{
	say(env, "KAND", "NativeTexFree(%d)", tex);
}

JNIEXPORT void JNICALL K(NativeTexCreate)(JNIEnv *env, jobject ker, jint tex, jint pagex, jint pagey, jint type, jint mipmap, jint forwebview)
{
	say(env, "KAND", "NativeTexCreate(%d, %d, %d, %d, %d, %d)", tex, pagex, pagey, type, mipmap, forwebview);
}

JNIEXPORT void JNICALL K(NativeTexSubImage)(JNIEnv *env, jobject ker, jint tex, jint x, jint y, jint sx, jint sy, jint mipmap, jint forwebview)
{
	say(env, "KAND", "NativeTexSubImage(%d, %d, %d, %d, %d, %d, %d)", tex, x, y, sx, sy, mipmap, forwebview);
}

JNIEXPORT jboolean JNICALL K(ShaderReload)(JNIEnv *env, jobject ker)
{
	say(env, "KAND", "ShaderReload()");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL K(ChangeStatusOBBFile)(JNIEnv *env, jobject ker, jint status)
{
	say(env, "KAND", "ChangeStatusOBBFile(%d)", status);
}
