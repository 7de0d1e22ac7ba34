/*
 * Stand-in for the image-recognition library libSickBrickAlg_jni.so, which can't be had.
 * It recognises nothing: no models or totems, quality indicators 0, orientation and
 * tablet flag 0. Each call logs its name under the tag "ALG".
 */
#include "say.h"

#define A(name) Java_com_eltenex_sickbrickalg_Alg_##name

JNIEXPORT jstring JNICALL A(getVersionJNI)(JNIEnv *env, jobject alg, jobject act)
{
	say(env, "ALG", "getVersionJNI()");
	return (*env)->NewStringUTF(env, "recognition stand-in (finds nothing)");
}

JNIEXPORT jint JNICALL A(getDeviceOrientationJNI)(JNIEnv *env, jobject alg, jobject act)
{
	say(env, "ALG", "getDeviceOrientationJNI()");
	return 0;
}

JNIEXPORT jint JNICALL A(getTabletFlagJNI)(JNIEnv *env, jobject alg, jobject act)
{
	say(env, "ALG", "getTabletFlagJNI()");
	return 0;
}

JNIEXPORT jint JNICALL A(setNEONSupportFlagJNI)(JNIEnv *env, jobject alg, jobject act, jint flag)
{
	say(env, "ALG", "setNEONSupportFlagJNI(%d)", flag);
	return 0;
}

JNIEXPORT jint JNICALL A(insertAccelerometerValuesJNI)(JNIEnv *env, jobject alg, jobject act, jfloat x, jfloat y, jfloat z)
{
	say(env, "ALG", "insertAccelerometerValuesJNI(%g, %g, %g)", x, y, z);
	return 0;
}

JNIEXPORT jint JNICALL A(detectTotemInBufferJNI)(JNIEnv *env, jobject alg, jobject act, jbyteArray r, jbyteArray g, jbyteArray b, jint scale, jintArray x, jintArray y, jintArray score)
{
	say(env, "ALG", "detectTotemInBufferJNI(%d)", scale);
	return 0;
}

JNIEXPORT jint JNICALL A(detectBigObjectInBufferJNI)(JNIEnv *env, jobject alg, jobject act, jbyteArray r, jbyteArray g, jbyteArray b, jint scale, jintArray x, jintArray y, jintArray score)
{
	say(env, "ALG", "detectBigObjectInBufferJNI(%d)", scale);
	return 0;
}

JNIEXPORT jint JNICALL A(detectModelsInBufferJNI)(JNIEnv *env, jobject alg, jobject act, jbyteArray r, jbyteArray g, jbyteArray b, jint scale, jintArray x, jintArray y, jintArray score)
{
	say(env, "ALG", "detectModelsInBufferJNI(%d)", scale);
	return 0;
}

JNIEXPORT jint JNICALL A(validateModelsInBufferJNI)(JNIEnv *env, jobject alg, jobject act, jbyteArray r, jbyteArray g, jbyteArray b, jint scale, jintArray x, jintArray y, jintArray score, jintArray threshold, jintArray result)
{
	say(env, "ALG", "validateModelsInBufferJNI(%d)", scale);
	return 0;
}

JNIEXPORT jint JNICALL A(YUV422toRGB)(JNIEnv *env, jobject alg, jbyteArray yuv, jbyteArray rgb, jbyteArray g, jbyteArray ret)
{
	say(env, "ALG", "YUV422toRGB()");
	return 0;
}

JNIEXPORT jint JNICALL A(getImageQualityIndicatorsInBufferJNI)(JNIEnv *env, jobject alg, jobject act, jbyteArray r, jbyteArray g, jbyteArray b, jintArray indicators)
{
	static const jint none[2] = { 0, 0 };
	say(env, "ALG", "getImageQualityIndicatorsInBufferJNI()");
	(*env)->SetIntArrayRegion(env, indicators, 0, 2, none);
	return 0;
}
