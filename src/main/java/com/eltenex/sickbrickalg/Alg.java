/*
 * Loads the SickBrickAlg_jni native library when the class is first initialized and exposes its
 * entry points as native methods, with no Java logic of its own. All but YUV422toRGB take the
 * calling Activity, and the detection methods share one layout: a YUV buffer, a G buffer, a result
 * buffer, a scale, then x, y and score arrays supplied by the caller.
 */
package com.eltenex.sickbrickalg;

import android.app.Activity;

//////////////////////////////////////////////////////////////////
//Define a class wraper for the C API of the recognition alg	//
//////////////////////////////////////////////////////////////////
public class Alg
{
	static{
		// If the library is missing or cannot be linked, the first use of Alg fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("SickBrickAlg_jni"); // load the .so library in which the alg is
	}
	
	public native String getVersionJNI(Activity jniTarget);
	/**
	 * Java arrays are passed by reference, so native code can write results into them without
	 * returning them.
	 */
	public native int detectTotemInBufferJNI(Activity jniTarget, byte[] yuvBuffer,byte[] G_buffer, byte[] resultBuffer, int scale,int[] xArray, int[] yArray, int[] scoreArray );
	public native int getDeviceOrientationJNI(Activity jniTarget);
	public native int setNEONSupportFlagJNI(Activity jniTarget, int isSupported);
	public native int insertAccelerometerValuesJNI(Activity jniTarget,float x, float y, float z );
	public native int detectBigObjectInBufferJNI(Activity jniTarget, byte[] yuvBuffer,byte[] G_buffer,byte[] resultBuffer, int scale,
			int[] xArray, int[] yArray, int[] scoreArray);
	public native int detectModelsInBufferJNI(Activity jniTarget, byte[] yuvBuffer,
			byte[] G_buffer,byte[] resultBuffer, int scale,
			int[] xArray, int[] yArray, int[] scoreArray);
	/**
	 * Takes the same inputs as detectModelsInBufferJNI, plus a threshold array and a result array.
	 */
	public native int validateModelsInBufferJNI(Activity jniTarget,byte[] yuvBuffer, byte[] G_buffer,
			byte[] resultBuffer, int scale,int[] xArray, int[] yArray, int[] scoreArray, int[] 	model_validation_ThresholdArray,int[] model_validation_ResultArray);

	public native int getTabletFlagJNI(Activity jniTarget);
	/**
	 * Unlike every other method here, takes no Activity.
	 */
	public native int YUV422toRGB(byte[] yuvBuffer,byte[] resultBuffer,byte[] tempG_Buffer,byte[] JNI_ReturnBuffer);
	public native int getImageQualityIndicatorsInBufferJNI(Activity jniTarget, byte[] yuvBuffer,byte[] G_Buffer,byte[] resultBuffer,int[] indecatorsResults);
	
}
