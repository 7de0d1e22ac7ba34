/*
 * A camera preview view whose surface lifecycle drives the device camera and passes preview frames
 * to a shared Kernel object through its fields. surfaceCreated opens the camera index in
 * ker.camera_selected, surfaceChanged applies ker's preview size and a focus mode and starts the
 * preview, and surfaceDestroyed releases it. Two callback objects write into ker: preview frames
 * set camerabuffer and its new-image flag, and autofocus completion sets camera_focusfinished,
 * which surfaceCameraFocus uses to start at most one focus run at a time. The static
 * surfaceCameraTest probes back-facing cameras for the preview size nearest a request.
 */
package com.elbetor.sickbricks;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

class Preview extends SurfaceView implements SurfaceHolder.Callback {

  SurfaceHolder mHolder;
  
  Camera myCamera = null;
  AutoFocusCallBackImpl autoFocusCallBack = new AutoFocusCallBackImpl();
  PreviewCallBackImpl PreviewCallBack = new PreviewCallBackImpl();

  Kernel ker;
  KandActivity act;
  
  Preview(Context context, Kernel ker) {
    super(context);
    
    mHolder = getHolder();
    mHolder.addCallback(this);
    mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    
    this.ker = ker;
    // The context must be a KandActivity, or this cast throws.
    act = (KandActivity)context;
    
  }
  
  private class PreviewCallBackImpl implements Camera.PreviewCallback{

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (myCamera!=null)
		{
			// Stores the frame array itself, not a copy; the flag tells the kernel a frame is
			// waiting.
			ker.camerabuffer = data;
			ker.camerabuffer_newimage = 1;
		}
		invalidate();
	}
	  
  }
  
  private class AutoFocusCallBackImpl implements Camera.AutoFocusCallback{

	@Override
	public void onAutoFocus(boolean autoFocused, Camera camera) {
		ker.camera_focusfinished = true;
		Log.i( "KERNEL APN", "Inside autofocus callback. autofocused=" + autoFocused );
	}	  
  }
  
  /**
   * value gets {camera index, width, height}, defaulting to {-1, 16, 16} if no back camera opens.
   * Every back-facing camera that opens overwrites it, so the last one wins.
   */
  public static void surfaceCameraTest( int[] value, int sizex, int sizey ) {
	value[0]=-1; value[1] = 16; value[2]=16;
	Camera.CameraInfo caminfo = new Camera.CameraInfo();
	for (int i=0; i<Camera.getNumberOfCameras(); i++) {
		Camera.getCameraInfo(i, caminfo);
		if (caminfo.facing==Camera.CameraInfo.CAMERA_FACING_BACK) {
			Log.d( "KERNEL APN","camera = "+i);
			// The squared-distance threshold means no size farther than 1000 px away is ever
			// chosen; found then stays 0 x 0.
			int td=1000000;
			int search_x = sizex;
			int search_y = sizey;
			int found_x = 0, found_y = 0;
			try {
				Camera mycamera = Camera.open(i);
				Camera.Parameters param = mycamera.getParameters();
				for(Camera.Size cs : param.getSupportedPreviewSizes())
				{
					int dx = cs.width-search_x;
					int dy = cs.height-search_y;
					// For a 640x480 request, 800x600 scores 160²+120² = 40000 and 640x480 scores
					// 0, so the exact match wins; strict < keeps the first of equal scores.
					int dst = dx*dx + dy*dy;
					if (dst<td) { found_x = cs.width; found_y = cs.height; td=dst; }
					Log.d( "KERNEL APN", "camera size: " + cs.width + " x " + cs.height+ " dst:" + Math.sqrt(dst));
				}
				for (int format : param.getSupportedPreviewFormats()) {
					Log.d( "KERNEL APN","camera format: "+format);
				}
				mycamera.release();
				value[0]=i; value[1] = found_x; value[2]=found_y;
			} catch (Exception e) {
     		   Log.e( "KERNEL APN","error");
			}
		}
	}
  }

  public void surfaceCameraFocus() {
	if (ker.camera_focusfinished) {
		ker.camera_focusfinished = false;
		// The flag is cleared before starting focus, and only onAutoFocus sets it again.
		if (myCamera!=null) myCamera.autoFocus(autoFocusCallBack);
	}
  }
  
  public void surfaceCreated(SurfaceHolder holder) {
	  Log.d( "KERNEL APN", "surfaceCreated" );
	  if (myCamera==null) {
		  try {
		      myCamera = Camera.open(ker.camera_selected);
		  } catch (Exception ie) {
			  // -1 tells the kernel that no camera is in use.
			  ker.camera_selected = -1;
		      Log.e( "KERNEL APN", "error while initializing camera:"+ie);
		      return;		      
		  }
	      try {
	    	  myCamera.setPreviewDisplay(holder);
	    	  myCamera.setPreviewCallback(PreviewCallBack);
	      } catch (IOException e) {
	          e.printStackTrace();
	          // Without a display no frame reaches the kernel, so this counts as a failed open.
	          myCamera.release();
	          myCamera = null;
	          ker.camera_selected = -1;
	      }
	  }
  }
  
  public void surfaceDestroyed(SurfaceHolder holder) {
	  Log.d( "KERNEL APN", "surfaceDestroyed" );
	  if (myCamera!=null) {
		  myCamera.stopPreview();
		  // The callback is cleared before release so no frame arrives for a released camera.
		  myCamera.setPreviewCallback(null);
		  myCamera.release();
		  myCamera = null;
	  }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	  if (myCamera!=null) {
	      Camera.Parameters parameters = myCamera.getParameters();
	      parameters.setPreviewSize(ker.camera_size_x, ker.camera_size_y);
	      boolean autofocusenable = false;
	      List<String> focusmode = parameters.getSupportedFocusModes();
	      for (String fm : focusmode) Log.d( "KERNEL APN", "focus:" + fm );
	      // Macro is preferred over auto; autofocus is started only when one of them was set.
	      if (focusmode.contains("macro")) { autofocusenable=true; parameters.setFocusMode("macro"); }
	      else if (focusmode.contains("auto")) { autofocusenable=true; parameters.setFocusMode("auto"); }
	      myCamera.setParameters(parameters);		  
		  myCamera.startPreview();
		  if (autofocusenable) myCamera.autoFocus(autoFocusCallBack);
		  Log.d( "KERNEL APN", "surfaceChanged: focus:" + parameters.getFocusMode() );	      
	  }
  }

}
