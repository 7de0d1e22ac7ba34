/*
 * Connects the native game engine, whose libraries the static block loads, to the Android activity
 * and the platform services it uses. Native code calls these methods to read camera frames, run
 * the Alg image analysis on a worker thread, start media playback through static flags on
 * KandActivity, queue texture work onto the GL thread, and send analytics events. Several calls
 * clear a shared result field, ask the activity to start the work, then sleep in a loop until some
 * other thread stores a non-zero value there, so the calling thread stays blocked until then.
 * Analytics parameters build up in a shared map, and each send empties it.
 */
package com.elbetor.sickbricks;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.eltenex.sickbrickalg.Alg;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.swrve.sdk.SwrveSDK;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Kernel
{
	/**
	 * Runs once, when the class is first loaded and before any native method below can be used; a
	 * library that cannot be found throws UnsatisfiedLinkError and the class fails to initialise.
	 */
	static
	{
		Log.d("KERNEL","loading VFP");
		System.loadLibrary("vfp");
		Log.d("KERNEL","loading NEON");
		System.loadLibrary("neon");
		Log.d("KERNEL","loading PROT");
		System.loadLibrary("prot");
		Log.d("KERNEL","loading PACK");
		System.loadLibrary("pack");
		Log.d("KERNEL","loading OGG");
		System.loadLibrary("ogg");
		Log.d("KERNEL","loading ELTENEX");
		System.loadLibrary("SickBrickAlg_jni");
		Log.d("KERNEL","loading KAND");
		System.loadLibrary("kand");
	}

	/**
	 * surfaceCameraCreate and surfaceCameraReFocus dereference this, so it has to be assigned
	 * before either is called.
	 */
	Preview preview = null;
	public String appsourcedir;
	public String localelanguage;
	public String applibdir;
	public String appdatadir;
	public String packagename;
	/**
	 * Item-list request state; the item and value arrays are rebuilt with cnt entries on each
	 * RequestItemList call.
	 */
	public String purchaseattribut;
	public String[] purchaseitem;
	public String[] purchasevalue;
	/**
	 * Zero while a purchase or list request is pending; the waiting methods return once another
	 * thread stores a non-zero value here.
	 */
	public int purchaseover;
	public int purchasecnt;
	/**
	 * Zero means no answer yet; results are reported as result + detail*256, so result 2 with
	 * detail 3 gives 770.
	 */
	public int licenceresult;
	public int licenceresultdetail;
	public int amzlicenceresult;
	public int amzlicenceresultdetail;
	public String deviceid;
	public String macaddress;
	public String serial;
	public String ssid;
	public String model;
	public String brand;
	public long compilationtime;
	public boolean camera_focusfinished = true;
	/**
	 * Starts as one byte and is filled with -128 on each surfaceCameraCreate; surfaceGetBuffer
	 * hands native code this same array reference.
	 */
	public byte[] camerabuffer = new byte[1];
	/**
	 * Non-zero marks an unread frame; surfaceGetBuffer reports it once and then resets it to 0.
	 */
	public byte camerabuffer_newimage = 0;
	/**
	 * -2 means the camera probe is still pending on the UI thread; otherwise it holds the probe
	 * result, where a value of 0 or more means a camera was found.
	 */
	public int camera_selected;
	public int camera_size_x;
	public int camera_size_y;
	/**
	 * The state last requested, except that 2 replaces 1 when the display rotation is
	 * ROTATION_270.
	 */
	public int camera_state;
	
	private KandActivity act;
	/**
	 * The Swrve maps are created here because the Swrve methods below read and clear them without
	 * any null check.
	 */
	public Kernel(KandActivity in_activity)
	{
		act = in_activity;

///////////////////////////////////////////////////////////////////////////////////
// SWRVE
///////////////////////////////////////////////////////////////////////////////////
		swrve_event_params = new HashMap<String, String>();
		swrve_deep_links = new HashMap<String, String>();
		swrve_state = 0;
	}

	/**
	 * param needs at least five slots. While the UI-thread probe is pending this sleeps in 250 ms
	 * steps, then copies the camera flags and sizes into param and clears the new-image flag so
	 * the same frame is not reported twice.
	 */
	public byte[] surfaceGetBuffer(int[] param)
	{
		while(camera_selected==-2)
			Sleep(250);

		param[0]=camerabuffer_newimage;
		param[1]=camera_selected;
		param[2]=camera_size_x;
		param[3]=camera_size_y;
		param[4]=camera_state;

		camerabuffer_newimage = 0;
		return(camerabuffer);
	}

	/**
	 * Sizes of 0 are passed because sizes only matter for the first probe, which runs while
	 * camera_size_x is still 0.
	 */
	public void surfaceCameraSet(int state)
	{
		surfaceCameraCreate(state,0,0);
	}

	public void surfaceCameraReFocus()
	{
		preview.surfaceCameraFocus();
	}

	/**
	 * Caller-thread part: marks the probe as pending and releases the camera when state is 0; the
	 * view changes are posted to the UI thread, which Android requires for them.
	 */
	public void surfaceCameraCreate(final int state,final int sizex,final int sizey)
	{
		// Only before the first successful probe: setting -2 makes surfaceGetBuffer wait until the
		// runnable below stores the probe result.
		if(camera_size_x==0)
		{
			camera_selected=-2;
		}

		// State 0 stops the preview and removes its callback before release, so no frame callback
		// reaches a released camera, and sets myCamera to null so a second stop does nothing.
		if((state==0)&&(preview.myCamera!=null))
		{
			preview.myCamera.stopPreview();
			preview.myCamera.setPreviewCallback(null);
			preview.myCamera.release();
			preview.myCamera = null;
		}

		// Each call clears the buffer to -128 so no old frame data stays in it.
		Arrays.fill(camerabuffer,(byte)-128);
		act.runOnUiThread(
		new Runnable()
		{
			public void run()
			{
				Log.d("KERNEL", "surfaceCameraCreate: state = " + state);

				// If the probe finds no camera (negative value), camera_size_x stays 0 and the
				// next call probes again.
				if(camera_size_x==0)
				{
					int[] value = new int[3];
					Preview.surfaceCameraTest(value,sizex,sizey);
					camera_selected = value[0];
					if(camera_selected>=0)
					{
						camera_size_x=value[1];
						camera_size_y=value[2];
						preview.setZOrderOnTop(false);
						// The preview is added as a 1x1 view, so it can receive camera frames
						// without taking visible screen space.
						act.addContentView(preview, new FrameLayout.LayoutParams(1, 1));
						preview.setFocusable(false);
					}
				}

				// Only state 1 shows the preview; any other state hides it.
				preview.setVisibility(state==1?LinearLayout.VISIBLE:LinearLayout.INVISIBLE);
				camera_state=state;

				if(state==1)
				{

					WindowManager wwm;
					Display display;
					wwm = (WindowManager) KandActivity.context.getSystemService(Context.WINDOW_SERVICE);
					display = wwm.getDefaultDisplay();
					// Example: state 1 requested while the rotation is ROTATION_270 leaves
					// camera_state at 2, telling native code the image is upside down.
					int rotation = display.getRotation();

					if (rotation == Surface.ROTATION_270) // upside down
					{
						Log.d("KERNEL","surfaceCameraCreate upsidedown!");
						camera_state = 2;
					}
				}
			}
		});
	}
///////////////////////////////////////////////////////////////////////////////////
// ELTENEX
///////////////////////////////////////////////////////////////////////////////////
	
	private Alg eltenex = new Alg();
	/**
	 * -1 while an EltenexCompute thread is running, which blocks new requests; afterwards it holds
	 * the number of entries the native call returned.
	 */
	private int eltenex_qt = 0;
	/**
	 * Shared result slots that the worker thread fills; EltenexGetResult copies them out and
	 * zeroes them.
	 */
	private int [] eltenex_IDsArray = new int [32];
	private int [] eltenex_IDsPositionXArray = new int [32];
	private int [] eltenex_IDsPositionYArray = new int [32];
	private int [] eltenex_IDsValidateArray = new int [32];
	/**
	 * Only index 0 is read, as the validation flag for the latest frame.
	 */
	private int [] eltenex_outDuringValidationFlag = new int[8];
	/**
	 * Set to 2 when a computation starts and replaced only by a type 2 (quality) request.
	 */
	private int eltenex_istoocomplex;
	private int eltenex_istoodark;
	/**
	 * Moves 0 to 1 when the flag first turns on during validation, and 1 to 2 when it turns off
	 * again; detection resets it to 0, and 2 stays until then.
	 */
	private int eltenex_outDuringValidation;
	
	public String EltenexGetVersion()
	{
		return eltenex.getVersionJNI(act);
	}
	
	public int EltenexGetDeviceOrientation()
	{
		return eltenex.getDeviceOrientationJNI(act);
	}
	
	public void EltenexInsertAccelerometerValues(float accX, float accY, float accZ)
	{
		eltenex.insertAccelerometerValuesJNI(act,accX,accY,accZ);
	}
	
	public void EltenexSetNEONSupportFlag(int isNEONsupported)
	{
		eltenex.setNEONSupportFlagJNI(act,isNEONsupported);
	}
		
	/**
	 * inOutResultArray needs 4*count+1 slots: [0] holds the count, then id, x, y, validate for
	 * each entry, so a count of 2 fills indices 1 to 8. While a computation is running the count
	 * is -1 and only [0] is written. outQuality needs four slots.
	 */
	public void EltenexGetResult(int[] inOutResultArray, int[] outQuality)
	{
		inOutResultArray[0]=eltenex_qt;
		for(int i=0;i<eltenex_qt;i++)
		{
			inOutResultArray[4*i+1]=eltenex_IDsArray[i];
			inOutResultArray[4*i+2]=eltenex_IDsPositionXArray[i];
			inOutResultArray[4*i+3]=eltenex_IDsPositionYArray[i];
			inOutResultArray[4*i+4]=eltenex_IDsValidateArray[i];
			eltenex_IDsArray[i]=0;
			eltenex_IDsPositionXArray[i]=0;
			eltenex_IDsPositionYArray[i]=0;
			eltenex_IDsValidateArray[i]=0;
		}
		outQuality[0]=eltenex_istoocomplex;
		outQuality[1]=eltenex_istoodark;
		outQuality[2]=eltenex_outDuringValidation;
		outQuality[3]=eltenex.getTabletFlagJNI(act);
	}
	
	/**
	 * The low three bits of p_type pick the operation and the bits from 7 up give bobject; for
	 * example p_type 131 gives type 3 (totem detection) with bobject 1. Bits 3 to 6 are ignored.
	 */
	public void EltenexCompute(final byte[] r,final byte[] g,final byte[] b,int p_type)
	{
		if(eltenex_qt!=-1)
		{
			// Set before the thread starts, so a call arriving before the worker finishes sees -1
			// and returns without starting a second thread.
			eltenex_qt = -1;
			eltenex_istoocomplex = 2;
			eltenex_istoodark = 2;
			final int type = p_type&7;
			final int bobject = p_type>>7;

			new Thread()
			{
				public void run()
				{
					// Types 0 and 3 are fresh detections; they reset the validation state and each
					// entry's validate flag.
					if ((type==0)||(type==3))
					{
						if(type==0)
							eltenex_qt=eltenex.detectModelsInBufferJNI(act,r,g,b,bobject,eltenex_IDsArray,eltenex_IDsPositionXArray,eltenex_IDsPositionYArray);	
						else
							eltenex_qt=eltenex.detectTotemInBufferJNI(act,r,g,b,bobject,eltenex_IDsArray,eltenex_IDsPositionXArray,eltenex_IDsPositionYArray);	
						
						eltenex_outDuringValidation = 0;
						for(int i=0;i<eltenex_qt;i++)
							eltenex_IDsValidateArray[i]=0;
					}
					else if (type==1)
					{
						// Validation fills the same shared slots as detection, plus a validate
						// value for each entry.
						eltenex_qt=eltenex.validateModelsInBufferJNI(act,r,g,b,bobject,eltenex_IDsArray,eltenex_IDsPositionXArray,eltenex_IDsPositionYArray,eltenex_IDsValidateArray,eltenex_outDuringValidationFlag);

						if((eltenex_outDuringValidationFlag[0]==1)&&(eltenex_outDuringValidation==0))
							eltenex_outDuringValidation = 1;
						else if((eltenex_outDuringValidationFlag[0]==0)&&(eltenex_outDuringValidation==1))
							eltenex_outDuringValidation = 2;
					}
					else if (type==2)
					{
						// The quality check returns no entries, so the count is set to 0, which
						// also ends the busy state.
						int[] pSendImageQualityIndicatorsJNI = new int[2];
						eltenex.getImageQualityIndicatorsInBufferJNI(act,r,g,b,pSendImageQualityIndicatorsJNI);
						eltenex_istoocomplex = pSendImageQualityIndicatorsJNI[0];
						eltenex_istoodark = pSendImageQualityIndicatorsJNI[1];
						eltenex_qt = 0;
					}
				}
			}.start();
		}
	}

///////////////////////////////////////////////////////////////////////////////////
// MTT
///////////////////////////////////////////////////////////////////////////////////
	
	public int GetMTTStatus()
	{
		// MTT calls forward to static KandActivity methods and fields, so they act on one shared
		// player rather than on this instance.
		return(KandActivity.GetMTTStatus());
	}

	public float GetMTTuv(int idx)
	{
		return(KandActivity.GetMTTuv(idx));
	}

	public int GetMTTTimecode()
	{
		return(KandActivity.GetMTTTimecode());
	}

	public void SetMTTAudioTrack(int index)
	{
		KandActivity.SetMTTAudioTrack(index);
	}

	/**
	 * Stores the request and raises playmttassetasap; playback starts wherever KandActivity polls
	 * that flag, not inside this call.
	 */
	public void PlayMTTAsset(String file,int fileinresource,int playimmediatly,int looped)
	{
		KandActivity.mttplayfile=file;
		KandActivity.mttfileinresource=fileinresource;
		KandActivity.mttplayimmediatly=playimmediatly;
		KandActivity.mttplaylooped=looped;
		KandActivity.playmttassetasap=true;
	}

	/**
	 * Does not set mttfileinresource, so whatever value was stored last stays.
	 */
	public void PlayMTTUrl(String url,int playimmediatly,int looped)
	{
		KandActivity.mttplayfile=url;
		KandActivity.mttplayimmediatly=playimmediatly;
		KandActivity.mttplaylooped=looped;
		KandActivity.playmtturlasap=true;
	}

	public void StopMTT()
	{
		KandActivity.closemttasap=true;
	}

	public int GetMTTTextureName()
	{
		return(KandActivity.GetMTTTextureName());
	}

	public int GetMTTWidth()
	{
		return(KandActivity.GetMTTWidth());
	}

	public int GetMTTHeight()
	{
		return(KandActivity.GetMTTHeight());
	}

///////////////////////////////////////////////////////////////////////////////////
// CALL NDK KAND
///////////////////////////////////////////////////////////////////////////////////
	
	public native void glInit();
	/**
	 * Native entry points implemented in the libraries loaded by the static block.
	 */
	public native void alInit();
	public native void setDownloadProgress(float progress);
	public native void glResize(int w, int h, float ratio, float density);
	public native void glRender();
	public native void rungame();
	/**
	 * Static, so it can be called without a Kernel instance.
	 */
	public static native void collectHttpError(int errorID);
	public native void menuButtonPressed();
	public native void searchButtonPressed();
	public native void backButtonPressed();
	public native void TouchEventHandler(int touchID, int actionID, int posX, int posY);
	public native boolean GyroUpdateHandler(float Xrate, float Yrate, float Zrate);

	/**
	 * Blocks until one frame has rendered: drawing is set before requestRender so the render
	 * thread cannot clear it before the flag exists, then this polls every 1 ms until the GL side
	 * resets it, and only then calls DrawItEnd.
	 */
	public void DrawIt()
	{
		KandGL2View.drawing = true; 
		KandActivity.view.requestRender();
		while(KandGL2View.drawing == true)
			Sleep(1);
		DrawItEnd();
	}
	/**
	 * Interruptions are logged and swallowed, so the polling loops that use this keep waiting
	 * after an interrupt.
	 */
	public void Sleep(int msec)
	{
		try 
		{
			Thread.sleep(msec);
		} 
		catch(Exception e) 
		{ 
			Log.e("KERNEL","Thead.sleep Exception: " + e.getMessage()); 
		}
	}
	public native void DrawItEnd();
	/**
	 * queueEvent runs the native texture call on the GL thread, where the GL context is current;
	 * the arguments are copied into final locals so the anonymous Runnable can capture them.
	 */
	public void TexFree(int texidx)
	{
		final int p_texidx=texidx;
		KandActivity.view.queueEvent(new Runnable(){public void run(){NativeTexFree(p_texidx);}});
	}
	public void TexCreate(int texidx,int pagex,int pagey,int type,int mipmap,int forwebview)
	{
		final int p_texidx=texidx;
		final int p_pagex=pagex;
		final int p_pagey=pagey;
		final int p_type=type;
		final int p_mip=mipmap;
		final int p_ptr=forwebview;
		KandActivity.view.queueEvent(new Runnable(){public void run(){NativeTexCreate(p_texidx,p_pagex,p_pagey,p_type,p_mip,p_ptr);}});
	}
	public void TexSubImage(int curtex,int x,int y,int sx,int sy,int mipmap,int forwebview)
	{
		final int p_texidx=curtex;
		final int p_x=x;
		final int p_y=y;
		final int p_sx=sx;
		final int p_sy=sy;
		final int p_mip=mipmap;
		final int p_ptr=forwebview;
		KandActivity.view.queueEvent(new Runnable(){public void run(){NativeTexSubImage(p_texidx,p_x,p_y,p_sx,p_sy,p_mip,p_ptr);}});
	}
	public native void NativeTexFree(int texidx);
	public native void NativeTexCreate(int texidx,int pagex,int pagey,int type,int mipmap,int forwebview);
	public native void NativeTexSubImage(int curtex,int x,int y,int sx,int sy,int mipmap,int forwebview);
	public native boolean ShaderReload();
	/**
	 * Keyboard calls forward to static KandKey state.
	 */
	public String StartKeyboard()
	{
		return(KandKey.getState());
	}
	public boolean KeyboardIsDone()
	{
		return(KandKey.KeyboardIsDone());
	}
	public void KeyboardSetMode(boolean mode)
	{
		KandKey.SetSingleLineMode(mode);
	}

	////////// PURCHASE  ///
	public long RequestPurchase(String id)
	{
		purchaseover = 0;
		act.RequestPurchase(id);
		while(purchaseover==0)
		{
			Sleep(1000);
			Log.d("KERNEL", "Wait for result");
		}

		return(purchaseover);
	}

	public long RequestPurchaseList()
	{
		purchaseover = 0;
		act.RequestPurchaseList();
		while(purchaseover==0)
		{
			Sleep(1000);
			Log.d("KERNEL", "Wait for result");			
		}
		return(purchaseover);
	}

	/**
	 * id must hold at least cnt entries. The item and value arrays are rebuilt with empty values
	 * before the request; the returned value is whatever array purchasevalue holds once
	 * purchaseover becomes non-zero.
	 */
	public String[] RequestItemList(String[] id,String attribut,int cnt)
	{
		int i;

		purchaseover = 0;

		purchaseitem = new String[cnt];
		purchasevalue = new String[cnt];
		purchaseattribut = attribut;
		purchasecnt = cnt;
		for(i=0;i<cnt;i++)
		{
			purchaseitem[i] = id[i];
			purchasevalue[i] = "";
		}

		act.RequestItemList(id,attribut,cnt);
		while(purchaseover==0)
		{
			Sleep(1000);
			Log.d("KERNEL", "Wait for result");			
		}
		return(purchasevalue);
	}

	////////// LICENCE  ///
	public long CheckLicense(int no_pooling)
	{
		licenceresult = 0;
		licenceresultdetail = 0;
		act.CheckLicense();
		if(no_pooling==0)
		{
			while(licenceresult==0)
				Sleep(1000);

			return(licenceresult+licenceresultdetail*256);
		}
		return(0);
	}

	public long GetCheckLicenseResult()
	{
		// Returns 0 while the check is pending, because both fields were cleared when it started.
		return(licenceresult+licenceresultdetail*256);
	}

	/**
	 * Same scheme as CheckLicense, applied to the amzlicence fields.
	 */
	public long CheckAmazonLicense(int no_pooling)
	{
		amzlicenceresult = 0;
		amzlicenceresultdetail = 0;
		act.CheckAmazonLicense();
		if(no_pooling==0)
		{
			while(amzlicenceresult==0)
				Sleep(1000);

			return(amzlicenceresult+amzlicenceresultdetail*256);
		}
		return(0);
	}

	public long GetCheckAmazonLicenseResult()
	{
		return(amzlicenceresult+amzlicenceresultdetail*256);
	}

	public void OpenExternalLink(String link)
	{
		try
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(link));
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when KandActivity.context is not
			// an Activity; failures, such as no app handling the URI, are printed and ignored.
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			KandActivity.context.startActivity(browserIntent);
		} 
		catch (Exception e)
		{
			e.printStackTrace();		
		}
	}

	public boolean IsScreenLocked()
	{
		KeyguardManager myKM = (KeyguardManager) KandActivity.context.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard is shown and input is restricted.
		return(myKM.inKeyguardRestrictedInputMode());
	}


	////////////////////////// ACCESSEURS ///

	public String GetLocaleLanguage()
	{
		return(localelanguage);
	}

	public String GetAppSourceDir()
	{
		return(appsourcedir);
	}

	public String GetPackageName()
	{
		return(packagename);
	}
	
	public String GetAppLibDir()
	{
		return(applibdir);
	}
	
	public String GetAppDataDir()
	{
		return(appdatadir);
	}

	/**
	 * Type 0 joins three identifiers with "@", so "A", "B" and "C" give "A@B@C", and a null field
	 * shows as "null"; any type other than 0 to 3 yields "nil".
	 */
	public String GetSytemInfo(int p_type)
	{
		switch(p_type)
		{
			case 0 : return(macaddress+"@"+deviceid+"@"+serial);
			case 1 : return(ssid);
			case 2 : return(model);
			case 3 : return(brand);
		}

		return("nil");
	}

	public long GetCompilationTime()
	{
		return(compilationtime);
	}

	public void GetUrlData(int id,String url,int mode,int timeout)
	{
		// Results arrive asynchronously and are read later by id through GetResponseBody and
		// GetResponseCode.
		HttpRequest.GetDataFromUrl(id,url,mode,timeout,act);
	}

	public void GetUrlPostData(int id,String url,String data,int mode,int timeout)
	{
		HttpRequest.GetPostDataFromUrl(id,url,data,mode,timeout,act);
	}

	public String GetResponseBody(int p_response_id) 
	{
		// The id indexes KandActivity.httpResponses directly, so it must be within that array's
		// bounds.
		return KandActivity.httpResponses[p_response_id].ReponseBody;
	}
	
	public String GetResponseCode(int p_response_id) 
	{
		return KandActivity.httpResponses[p_response_id].Code+"";
	}
	
	/**
	 * Resets the slot to an empty body and code 0, so it can be told apart from a filled response.
	 */
	public void ClearResponse(int p_response_id) 
	{
		KandActivity.httpResponses[p_response_id].ReponseBody = "";
		KandActivity.httpResponses[p_response_id].Code = 0;
	}
	
	public void printHttpError(int p_error_index)
	{
		HttpError.getError(p_error_index);
	}

	public String Base64encode2string(byte[] p_data)
	{
		// NO_WRAP keeps the output on one line, without newline characters.
		return Base64.encodeToString(p_data, Base64.NO_WRAP);
	}

	/**
	 * Malformed input makes the decode throw; the empty array is then returned instead of null.
	 */
	public byte [] Base64decode(String p_data)
	{
		byte [] result = new byte[0];
		try
		{
			result = Base64.decode(p_data, Base64.NO_WRAP);
		}
		catch(Exception e)
		{}
		return result;
	}

	/**
	 * The key is replaced by each constructor call, while the Cipher is created once and reused;
	 * encode and decode need CypherDESConstructor to have run first.
	 */
	private SecretKeySpec cipherKeySpec;
	private Cipher       cipherInstance;

	/**
	 * On an exception the error is logged and the fields keep their earlier values.
	 */
	public void CypherDESConstructor(byte[] p_key)
	{
		try
		{
			cipherKeySpec = new SecretKeySpec(p_key, "DES");
			if(cipherInstance==null)
				cipherInstance = Cipher.getInstance("DES");
		}
		catch(Exception ie)
		{
			Log.e("KERNEL", "cypher constructor:"+ ie);
		}
	}

	public byte [] CypherDESEncode(byte[] p_data)
	{
		try
		{
			// The cipher is re-initialised on every call, so one instance serves both directions;
			// on any error null is returned.
			cipherInstance.init(Cipher.ENCRYPT_MODE, cipherKeySpec);
			return cipherInstance.doFinal(p_data);
		}
		catch(Exception ie)
		{
			Log.e("KERNEL", "error cypher:"+ ie);
		}

		return null;
	}

	public byte [] CypherDESDecode(byte[] p_data)
	{
		try
		{
			cipherInstance.init(Cipher.DECRYPT_MODE,cipherKeySpec);
			return cipherInstance.doFinal(p_data);
		}
		catch(Exception ie)
		{
			Log.e("KERNEL", "error uncypher:"+ ie);
		}

		return null;
	}

	/**
	 * 1 while a download thread runs; a second request in that time is logged and dropped.
	 */
	private int dlFlag = 0; // telechargement en cours
	
	public void downloadOnSDCard(final String title, final String url,final String file_name,final int optionFlag,final int fileSize,final float startPrgrss,final float endPrgrss)
	{
		Log.d("KERNEL","downloadOnSDCard: "+fileSize+"Bytes, Min:"+startPrgrss+" max:"+endPrgrss);

		if(dlFlag == 0)
		{
			dlFlag = 1;
			new Thread()
			{
				public void run()
				{
					// Native progress starts at startPrgrss; the HTTP helper then moves it toward
					// endPrgrss while writing.
					setDownloadProgress(startPrgrss); // indiquer la frame initiale
					
					String filePath = null;
					Log.d("KERNEL","KAND Telecharge "+url+" vers "+file_name);

					HttpAccess http_access = new HttpAccess(url,optionFlag,Kernel.this,act);

					
					try 
					{
						Class<?> myClass = Class.forName("android.os.SystemProperties");
						Method method = myClass.getMethod("get", new Class[] { String.class });
						String device_id = (String) method.invoke(myClass, new Object[] { "ro.serialno" });
						String product_name = (String) method.invoke(myClass, new Object[] { "ro.product.name" });
					} 
					catch(Exception ex)
					{
						Log.w("KERNEL", "Error while retrieving properties");
					}
										
					// Open, write and close run in order on this thread; a null path means the
					// write failed.
					http_access.openConnectionS3();
					filePath = http_access.writeStreamToSDCardS3(file_name,startPrgrss,endPrgrss);
					http_access.closeS3();
					
					if (filePath == null)
					{
						Log.e("KERNEL", "Probleme pendant le telechargement");
						
					}
					else
					{
						// The dialog takes a percentage, so an endPrgrss of 0.5 shows as 50.
						act.UpdateProgressDialog((int)(endPrgrss*100.f)); // indiquer la prochaine frame
					}

					// The flag is cleared before the final progress value so a download started in
					// response to that value is accepted.
					dlFlag = 0;
					// 2.0 lies outside the 0 to 1 progress range and tells native code the
					// download ended, whether it succeeded or not.
					setDownloadProgress(2.f); // valeur hors de la plage de progression
				}    
			}.start();
		}
		else
		{
			Log.e("KERNEL", "Carte Sd est deja en cours d'ecriture!");
		}		
	}	

	public void Alert(int exitoption,String title,String txt,String button)
	{
		act.Alert(exitoption,title,txt,button);
	}

	public void VibrGo(int val)
	{  
		// val is the vibration length in milliseconds; nothing happens when the service is missing
		// or the device has no vibrator.
		Vibrator v = (Vibrator) act.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		if(v!=null)
		{
			if (v.hasVibrator())
			{
				v.vibrate(val);
			}
		}
	}

	public void VibrStop()
	{  
		Vibrator v = (Vibrator) act.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		if(v!=null)
		{
			if (v.hasVibrator())
			{
				v.cancel();
			}
		}
	}

	/**
	 * Schedules a broadcast to AlarmReceiver timer seconds from now, carrying the notification
	 * content as extras; timer 3600 fires one hour later. Using id as the request code together
	 * with FLAG_CANCEL_CURRENT replaces any earlier alarm with the same id.
	 */
	public void PostNotif(int timer, int id, String message, String quickMessage)
	{
		final Calendar cal = Calendar.getInstance();
		Context context = act.getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);	
		Intent intent = new Intent(context,AlarmReceiver.class);	

		String contentTitle = act.getResources().getString(R.string.app_name);
		intent.putExtra("icon", R.drawable.icon); 
		intent.putExtra("defaults", Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS);
		intent.putExtra("flag",Notification.FLAG_AUTO_CANCEL);		
		intent.putExtra("contentTitle", contentTitle);
		intent.putExtra("contentText",message);
		intent.putExtra("Tag", "Notif "+id);
		intent.putExtra("message", quickMessage);	

		PendingIntent sender = PendingIntent.getBroadcast(context, id,intent, PendingIntent.FLAG_CANCEL_CURRENT);

		cal.add(Calendar.SECOND, timer);
		Log.d("KERNEL", "Set alarm : "+message+" delay : "+timer);
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);	
		if(act.bSwrve)
		{
			// The empty-name send only clears pending parameters, so the schedule event carries
			// just the delay.
			Swrve_SendEventParam("");
			Swrve_PrepareEventParamInt("delay"/*KEY*/,timer/*VALUE*/);
			Swrve_SendEventParam(quickMessage+".schedule");
		}
	}

	public void CancelNotif(int id)
	{
		Context context = act.getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);		
		
		Intent intent = new Intent(context,AlarmReceiver.class);	
		// Intent matching ignores extras, so this PendingIntent matches the one PostNotif made
		// with the same id, and the alarm manager can cancel that alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, id,intent, PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.cancel(sender);
	}

	public void WebViewLoadUrl(int id,String url,int Ishidden)
	{
		act.WebViewLoadUrl(id,url,Ishidden);
	}

	public void WebViewClose()
	{
		act.WebViewClose();
	}

	public void WebViewDeleteCookies()
	{
		act.WebViewDeleteCookies();
	}

	public long getLengthOfDataFromWebView(int id)
	{
		return act.getLengthOfDataFromWebView(id);
	}

	public byte[] getDataFromWebView(int id)
	{
		return act.getDataFromWebView(id);
	}

	public byte[] getErrorFromWebView(int id)
	{
		return act.getErrorFromWebView(id);
	}
	
	void tweet(String message)
	{
		act.tweet(message);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// SWRVE
	///////////////////////////////////////////////////////////////////////////////////
	public int swrve_state;

	/**
	 * Filled by the Prepare methods, then read and cleared by Swrve_SendEventParam.
	 */
	public HashMap<String, String> swrve_event_params;
	/**
	 * Read by Swrve_GetResource, which clears it once a deep link is returned.
	 */
	public HashMap<String, String> swrve_deep_links;

	void Swrve_State(int a_state)
	{
		if(act.bSwrve)
			swrve_state = a_state;
	}

	void Swrve_PrepareEventParamInt(String key,int value)
	{
		if(act.bSwrve)
			swrve_event_params.put(key, Integer.toString(value));
	}
	void Swrve_PrepareEventParamString(String key,String value)
	{
		if(act.bSwrve)
			swrve_event_params.put(key, value);
	}
	/**
	 * An empty name sends nothing and only clears the pending parameters. Names starting with
	 * "fiksu" go only to FiksuTrackingManager, and only when that is enabled; all other names go
	 * to SwrveSDK, with the parameters when there are any.
	 */
	void Swrve_SendEventParam(String event_name)
	{
		if(act.bSwrve)
		{
			if (!event_name.equals("")) 
			{
				int cnt = swrve_event_params.size();
				String mess = "Swrve Event("+cnt+") : " + event_name;
				HashMap<String, String> payload = new HashMap<String, String>();

				for(HashMap.Entry<String,String> entry : swrve_event_params.entrySet())
				{
					String key = entry.getKey();
					String value = entry.getValue();
					mess += " [" + key + "=" + value + "]";
					payload.put(key, value);
				}
				Log.d("SWRVE", mess);
				
				///////////////////////////////////////////////////////////////////////////////////
				// FIKSU : if it isn't a fiksu event : send the SWRVEevent
				///////////////////////////////////////////////////////////////////////////////////
				
				if(event_name.startsWith("fiksu",0))
				{
					if(act.bFiksu)
					{
						Log.d("FiksuTracking", "Fiksu Event : " + event_name);
						
						if(event_name.equals("fiksuregistrationevent1"))
						{
							FiksuTrackingManager.uploadRegistration(KandActivity.context, FiksuTrackingManager.RegistrationEvent.EVENT1);
						}
						else if(event_name.equals("fiksuregistrationevent2"))
						{
							FiksuTrackingManager.uploadRegistration(KandActivity.context, FiksuTrackingManager.RegistrationEvent.EVENT2);
						}
						else if(event_name.equals("fiksuregistrationevent3"))
						{
							FiksuTrackingManager.uploadRegistration(KandActivity.context, FiksuTrackingManager.RegistrationEvent.EVENT3);
						}
						else if(event_name.equals("fiksupurchaseevent1"))
						{
							// The price parameter is in millionths of a unit: "2990000" becomes
							// 2.99, and the currency code is uppercased.
							String price_str = swrve_event_params.get("price");
							String curency = swrve_event_params.get("currency").toUpperCase();
							
							int price_int = Integer.parseInt(price_str);
							double price = price_int/1000000.;
							
							FiksuTrackingManager.uploadPurchase(KandActivity.context, FiksuTrackingManager.PurchaseEvent.EVENT1, price, curency);
							
							Log.d("FiksuTracking", "Fiksu Purchase : " + price+" "+curency);
						}
					}
				}
				else // send any non Fiksu event
				{
					if(cnt != 0)
					{
						SwrveSDK.event(event_name, payload);
					}
					else
					{
						SwrveSDK.event(event_name);
					}
				}
			}

			// Parameters are cleared after every call while Swrve is enabled, whatever path the
			// event took.
			swrve_event_params.clear();
		}
	}

	void Swrve_VirtualPurchase(String item_name,String currency_name,int quantity,int value)
	{
		if(act.bSwrve)
		{
			Log.d("SWRVE", "Swrve VirtualPurchase : "+item_name + " " + currency_name+ " " + quantity+ " " + value);
			SwrveSDK.purchase(item_name, currency_name, quantity, value);
		}
	}
	
	void Swrve_VirtualGift(String currency_name,int quantity)
	{
		if(act.bSwrve)
		{
			Log.d("SWRVE", "Swrve VirtualGift : "+currency_name + " " + quantity);
			SwrveSDK.currencyGiven(currency_name, quantity);
		}
	}

	void Swrve_AddUserInfo(String key,String values)
	{
		if(act.bSwrve)
		{
			Log.d("SWRVE", "Swrve AddUserInfo : "+key + " " + values);
			HashMap<String, String> user = new HashMap<String, String>();
			user.put(key, values);
			SwrveSDK.userUpdate(user);
		}
	}

	/**
	 * Returns "" when Swrve is disabled. The item "deeplink" returns the value stored under the
	 * key "deeplink" and clears the map, so each deep link is delivered once, or "" when none is
	 * stored; other items come from the resource manager, with "ERROR" as the default.
	 */
	String Swrve_GetResource(String item_name,String item_property)
	{
		String string_to_return = "";

		if(!act.bSwrve)
		{
			return(string_to_return);
		}
		// DEEP LINKS 
		if(item_name.equals("deeplink"))
		{
			for(HashMap.Entry<String,String> entry : swrve_deep_links.entrySet())
			{
				String key = entry.getKey();
				string_to_return = entry.getValue();
				if(key.equals("deeplink"))
				{
					swrve_deep_links.clear();
					return(string_to_return);
				}
			}

			return("");
		}
		else
		{
			string_to_return = act.swrveResourceManager.getAttributeAsString(item_name, item_property, "ERROR");
			Log.d("SWRVE", "Swrve GetResource : "+item_name+" "+item_property+" "+string_to_return);
		}
		return(string_to_return);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Extension Files
	///////////////////////////////////////////////////////////////////////////////////	
	
	public String GetObbFilePath(int version)
	{
		
		return act.GetObbFilePath(version);
	}
	
	public native void ChangeStatusOBBFile(int status);
	/**
	 * obbStatus is set to 2 before the activity starts the download, then polled every 250 ms
	 * until the activity stores a different status, which is passed to native code.
	 */
	public void OBBInitializeDownload()
	{
		act.obbStatus = 2; // download initializing
		act.OBBInitializeDownload();
		while(act.obbStatus == 2)
		{
			Sleep(250);
			Log.d("KERNEL", "Wait for obb download");			
		}
		ChangeStatusOBBFile(act.obbStatus);
	}
	
	public int OBBGetVersionCode()
	{
		// Reads the version code through a static KandActivity helper.
		return KandActivity.GetVersionCode(act);
	}
}
