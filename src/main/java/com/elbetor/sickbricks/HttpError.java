/*
 * Lists download failure kinds and passes them to the Kernel as plain integers, using each
 * constant's position as its code.
 */
package com.elbetor.sickbricks;

import android.util.Log;

public enum HttpError {
	
	NO_ERROR,
	INVALID_URL,
	CANNOT_OPEN_CONNECTION,
	BAD_PROTOCOL,
	CONNECTION_PROBLEM,
	CANNOT_GET_RESPONSE_CODE,
	CANNOT_GET_INPUT_STREAM,
	NO_RESPONSE,
	SDCARD_NOT_MOUNTED,
	SDCARD_READ_ONLY,
	SDCARD_FULL,
	FILE_CREATION_FAILED,
	FILE_NOT_FOUND,
	CANNOT_READ_INPUT_STREAM,
	CANNOT_CLOSE_BUFFERS,
	CANNOT_CLOSE_INPUT_STREAM;
	
	/**
	 * Codes outside 0 to 15 log as unknown, 0 logs as no error, and others log their constant's
	 * name, so 10 logs SDCARD_FULL.
	 */
	public static void getError(int a_Code) {
		HttpError[] t = HttpError.values();
		if((a_Code < 0) || (a_Code >= t.length)) {
			Log.e("KERNEL","Error HTTP " + a_Code + " : " + "Unknown Error");
			return;
		}
		if(a_Code == 0) {
			Log.d("KERNEL","No HTTP Error");
		}else {
			HttpError e = t[a_Code];
			Log.e("KERNEL","Error HTTP " + a_Code + " : " + e.toString());
		}
	}
	
	/**
	 * Sends the ordinal, so reordering constants changes every code.
	 */
	public static void sendError(HttpError a_Error) {
		int error_index = a_Error.ordinal();
		Kernel.collectHttpError(error_index);
	}
}
