/*
 * A GLES 2.0 surface view that renders only on request, picks an EGL config through a custom
 * chooser, and hands drawing, resizing and first-time setup to the kernel. The renderer runs on
 * the GL thread. On each frame it first carries out any media requests that KandActivity has
 * flagged in its static fields, then lets the kernel draw. The static kernel and activity
 * references are set in the constructor, so the constructor must run before any renderer or
 * chooser callback uses them. Initialisation of the kernel and the start of the activity's thread
 * happen on the first surface resize only.
 */
package com.elbetor.sickbricks;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class KandGL2View extends GLSurfaceView
{
/**
 * Static so that the static nested renderer and chooser can reach them; each new view overwrites
 * the previous references.
 */
private static Kernel ker;
private static KandActivity act;
/**
 * Reset to false at the end of every onDrawFrame, after the kernel has drawn.
 */
public static boolean drawing=false;
/**
 * Static, so once the first resize has run glInit, later views in the same process skip the init
 * and thread launch.
 */
public static boolean isinit=false;


  
public KandGL2View (Context context,Kernel kernel,KandActivity activity)
{
//  Creation de la vue OpenGL
	
		super(context);
    	ker=kernel;
    	act=activity;
    	Log.d("KERNEL", "KAND searching screen init");
    	// The client version must be set before setRenderer so that GLSurfaceView creates an ES
    	// 2.0 context.
    	setEGLContextClientVersion(2);
        // The requested sizes are stored in the chooser, but only the stencil size (0) is read
        // during selection. Matching itself uses s_configAttribs2.
        setEGLConfigChooser( new ConfigChooser(5, 6, 5, 0, 16, 0) );
        
        setRenderer(new MyRenderer());
        // With WHEN_DIRTY, frames are drawn only after a requestRender or a surface change.
        // GLSurfaceView requires this call to come after setRenderer.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
}



	
private static class MyRenderer implements GLSurfaceView.Renderer {
 public void onDrawFrame(GL10 gl) {
	 //         Rendu d'une image OpenGL
	          if (KandActivity.playmttassetasap){
	        	  KandActivity.playmttassetasap=false;
	 	KandActivity.PlayMTTAsset(KandActivity.mttplayfile, KandActivity.mttfileinresource, KandActivity.mttplayimmediatly, KandActivity.mttplaylooped);      
	          }
	          if (KandActivity.playmtturlasap){
	        	  KandActivity.playmtturlasap=false;
	 	KandActivity.PlayMTTUrl(KandActivity.mttplayfile,  KandActivity.mttplayimmediatly, KandActivity.mttplaylooped);      
	          }
	          if (KandActivity.closemttasap){
	        	  KandActivity.closemttasap=false;
	        	KandActivity.StopMTT();      
	          }
	          // Called on every frame, whether or not a request was pending.
	          KandActivity.UpdateMTT();
	          
	          ker.glRender();
	          drawing=false;

 }
 public void onSurfaceChanged(GL10 gl, int width, int height) {
//         Changement d'affichage 
    	DisplayMetrics metrics=new DisplayMetrics();
    	// The display's physical densities are sent with the new size so the kernel can scale to
    	// real screen size.
    	act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	float xdpi=metrics.xdpi;
    	float ydpi=metrics.ydpi;   	
    	// The resize reaches the kernel before glInit, so on the first pass the kernel already
    	// knows the surface size when it initialises.
    	ker.glResize(width,height,xdpi,ydpi);
        if (isinit)
        {}
        else
        { // first resize only: initialise the kernel and start its thread
        	// Runs once per process (see isinit). The kernel is initialised on the GL thread
        	// before the activity's thread starts.
        	ker.glInit();
        	act.launchThread();
        	isinit=true;
        }
    	

}

public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Do nothing.

}
}

private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
/**
 * The standard EGL bit that marks configs usable with OpenGL ES 2.0 contexts.
 */
private static int EGL_OPENGL_ES2_BIT = 4;
// EGL extension values not declared in EGL10
private static final int EGL_CONFORMANT = 0x3042;
private static final int EGL_DEPTH_ENCODING_NV = 0x30E2;
private static final int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;
private static final int EGL_PRESERVED_RESOURCES = 0x3030;
private static final int EGL_BIND_TO_TEXTURE_RGB = 0x3039;
private static final int EGL_BIND_TO_TEXTURE_RGBA = 0x303A;
private static final int EGL_MIN_SWAP_INTERVAL = 0x303B;
private static final int EGL_MAX_SWAP_INTERVAL = 0x303C;
/**
 * EGL treats these sizes as minimums, so any ES2-capable config with at least 5 bits per colour
 * channel matches. configsBattle then narrows the list down to one config.
 */
private static int[] s_configAttribs2 =
{
    EGL10.EGL_RED_SIZE, 5,
    EGL10.EGL_GREEN_SIZE, 5,
    EGL10.EGL_BLUE_SIZE, 5,
    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
    EGL10.EGL_NONE
};
 
protected int mRedSize;
protected int mGreenSize;
protected int mBlueSize;
protected int mAlphaSize;
protected int mDepthSize;
protected int mStencilSize;

public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
	mRedSize = r;
	mGreenSize = g;
	mBlueSize = b;
	mAlphaSize = a;
	mDepthSize = depth;
	mStencilSize = stencil;
}

/**
 * Scratch buffer that every findConfigAttrib call reuses, so each result must be read before the
 * next query.
 */
private int[] mValue = new int[1];

/**
 * Two-pass query: the first call only counts the matches, the second fills an array of that size.
 * The result is then reduced pairwise, checked, and printed.
 */
public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
	//         Choix de la configuration de la vue
	       int[] num_config = new int[1];
		   	// Passing a null array makes EGL report only the number of matching configs in
		   	// num_config.
		   	egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
		
		   	int numConfigs = num_config[0];
		
		   	if (numConfigs <= 0) {
		   		throw new IllegalArgumentException("No configs match configSpec");
		   	}
		   	Log.d("KERNEL", numConfigs+" configurations trouvees.");
		
		   	EGLConfig [] configs = new EGLConfig [numConfigs];
		   	egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
		   	
		    // Tournament fold: the winner so far meets each remaining config in turn. With one
		    // match, configs[0] is returned unchanged.
		    EGLConfig config=configs[0];
		   	for (int i=1;i<numConfigs;i++)
		   		config=configsBattle(config,configs[i],egl,display);
   	verifConfig(egl,display,config);	   	
   	printConfig(egl, display, config);
    return config;
    

}
/**
 * Returns the preferred one of two configs. When the colour sizes match exactly, ties are broken
 * in this order: greater depth, stencil equal to mStencilSize, non-linear depth encoding, smaller
 * max swap interval, fewer samples, and finally c1. When the colour sizes differ, the choice is
 * made on total bits.
 */
private EGLConfig configsBattle(EGLConfig c1, EGLConfig c2, EGL10 egl, EGLDisplay display)
{   
	int 	                d1, d2,  s1,  s2, sum1, rgb1, sum2, rgb2;
	int 					r1,  g1,  b1,  a1,  r2,  g2,  b2,  a2;
	
	d1=findConfigAttrib(egl, display, c1, EGL10.EGL_CONFIG_ID, 0);
	d1=findConfigAttrib(egl, display, c2, EGL10.EGL_CONFIG_ID, 0);
	r1=findConfigAttrib(egl, display, c1, EGL10.EGL_RED_SIZE, 0);
	g1=findConfigAttrib(egl, display, c1, EGL10.EGL_GREEN_SIZE, 0);
	b1=findConfigAttrib(egl, display, c1, EGL10.EGL_BLUE_SIZE, 0);
	a1=findConfigAttrib(egl, display, c1, EGL10.EGL_ALPHA_SIZE, 0);
	r2=findConfigAttrib(egl, display, c2, EGL10.EGL_RED_SIZE, 0);
	g2=findConfigAttrib(egl, display, c2, EGL10.EGL_GREEN_SIZE, 0);
	b2=findConfigAttrib(egl, display, c2, EGL10.EGL_BLUE_SIZE, 0);
	a2=findConfigAttrib(egl, display, c2, EGL10.EGL_ALPHA_SIZE, 0);
	// Alpha must also match for the tie-breaker chain to apply; a different alpha size alone sends
	// the pair to the bit-count rule.
	if (r1==r2 && g1==g2 && b1==b2 &&( a1==a2  ))
	{
	d1=findConfigAttrib(egl, display, c1, EGL10.EGL_DEPTH_SIZE, 0);
	d2=findConfigAttrib(egl, display, c2, EGL10.EGL_DEPTH_SIZE, 0);
	// The deeper buffer wins, for example 24 against 16 keeps the 24-bit config.
	if (d1!=d2)
		return (Math.abs(d1)>Math.abs(d2)?c1:c2);
	else
		{   
		s1=findConfigAttrib(egl, display, c1, EGL10.EGL_STENCIL_SIZE, 0);
		s2=findConfigAttrib(egl, display, c2, EGL10.EGL_STENCIL_SIZE, 0);
		// c1 is kept only if its stencil equals the requested size. Otherwise c2 wins, even when
		// c2 does not match either.
		if (s1!=s2)	
			return (s1!=mStencilSize?c2:c1);
		else
			{ 
				// findConfigAttrib returns 0 when a driver rejects this attribute, so on such
				// drivers both values are 0 and this test falls through.
				s1=findConfigAttrib(egl, display, c1, EGL_DEPTH_ENCODING_NV, 0);
				s2=findConfigAttrib(egl, display, c2, EGL_DEPTH_ENCODING_NV, 0);
				if (s1!=s2)	
					return (s1!=EGL_DEPTH_ENCODING_NONLINEAR_NV?c2:c1);
				else
				{ 
					// A smaller maximum swap interval is preferred.
					s1=findConfigAttrib(egl, display, c1, EGL_MAX_SWAP_INTERVAL, 0);
					s2=findConfigAttrib(egl, display, c2, EGL_MAX_SWAP_INTERVAL, 0);
					if (s1!=s2)	
						return (s1<s2?c1:c2);
					else
						{ 
						s1=findConfigAttrib(egl, display, c1, EGL10.EGL_SAMPLES, 0);
						s2=findConfigAttrib(egl, display, c2, EGL10.EGL_SAMPLES, 0);
						// The config with fewer multisample samples is preferred.
						if (s1!=s2)	
							{  
								return (s1<s2?c1:c2);
								
							}
						else
						{ 
							//0 quelconque
							return c1;
						}
					}
				}
			}
	
		}
	}
	else
	{   
	      // Example: RGB565 with no alpha gives sum 16, and RGB888 with 8 alpha gives sum 32. Not
	      // both are at most 16, so the smaller sum keeps RGB565. With RGB565 (rgb 16) against
	      // RGB555 with 1 alpha bit (sum 16, rgb 15), both are at most 16, so the config with rgb
	      // 16 is kept.
	      sum1=r1+g1+b1+a1;
	      rgb1=r1+g1+b1;
	      sum2=r2+g2+b2+a2;
	      rgb2=r2+g2+b2;
	      if ( (sum1<=16) && (sum2<=16))
	    	{
	    	   	// both low depth: keep the richer colour
	    		return (rgb1<rgb2?c2:c1);
	    	}
	    	else
	    	{
	    	  	// otherwise keep the smaller total size
	    		return (sum1>sum2?c2:c1);
	    	}
	       
	}
}

/**
 * Returns defaultValue when eglGetConfigAttrib fails, for example with an attribute the driver
 * does not know.
 */
private int findConfigAttrib(EGL10 egl, EGLDisplay display,
  EGLConfig config, int attribute, int defaultValue) {

if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
  return mValue[0];
}
return defaultValue;
}
private void verifConfig(EGL10 egl, EGLDisplay display,
  EGLConfig config) {
	// Depth is read with a default of 0, so a failed query also counts as under 16 and raises the
	// alert through the activity.
	int depth=findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
	if (depth<16)
	{
		act.Alert(1,"Error","Invalid depth size:"+depth,"OK");
		// halt here after the alert
		while (true) {}
	}
}

private void printConfigs(EGL10 egl, EGLDisplay display,
  EGLConfig[] configs) {
int numConfigs = configs.length;
for (int i=0;i<numConfigs;i++) {
  printConfig(egl, display, configs[i]);
}
}

/**
 * names[i] labels attributes[i], so both arrays must keep the same length and order.
 */
private void printConfig(EGL10 egl, EGLDisplay display,
  EGLConfig config) {
int[] attributes = {
        EGL10.EGL_BUFFER_SIZE,
        EGL10.EGL_ALPHA_SIZE,
        EGL10.EGL_BLUE_SIZE,
        EGL10.EGL_GREEN_SIZE,
        EGL10.EGL_RED_SIZE,
        EGL10.EGL_DEPTH_SIZE,
        EGL10.EGL_STENCIL_SIZE,
        EGL10.EGL_CONFIG_CAVEAT,
        EGL10.EGL_CONFIG_ID,
        EGL10.EGL_LEVEL,
        EGL10.EGL_MAX_PBUFFER_HEIGHT,
        EGL10.EGL_MAX_PBUFFER_PIXELS,
        EGL10.EGL_MAX_PBUFFER_WIDTH,
        EGL10.EGL_NATIVE_RENDERABLE,
        EGL10.EGL_NATIVE_VISUAL_ID,
        EGL10.EGL_NATIVE_VISUAL_TYPE,
        EGL_PRESERVED_RESOURCES,
        EGL10.EGL_SAMPLES,
        EGL10.EGL_SAMPLE_BUFFERS,
        EGL10.EGL_SURFACE_TYPE,
        EGL10.EGL_TRANSPARENT_TYPE,
        EGL10.EGL_TRANSPARENT_RED_VALUE,
        EGL10.EGL_TRANSPARENT_GREEN_VALUE,
        EGL10.EGL_TRANSPARENT_BLUE_VALUE,
        EGL_BIND_TO_TEXTURE_RGB,
        EGL_BIND_TO_TEXTURE_RGBA,
        EGL_MIN_SWAP_INTERVAL,
        EGL_MAX_SWAP_INTERVAL,
        EGL10.EGL_LUMINANCE_SIZE,
        EGL10.EGL_ALPHA_MASK_SIZE,
        EGL10.EGL_COLOR_BUFFER_TYPE,
        EGL10.EGL_RENDERABLE_TYPE,
        EGL_CONFORMANT,
        EGL_DEPTH_ENCODING_NV,
        EGL_DEPTH_ENCODING_NONLINEAR_NV
};
String[] names = {
        "EGL_BUFFER_SIZE",
        "EGL_ALPHA_SIZE",
        "EGL_BLUE_SIZE",
        "EGL_GREEN_SIZE",
        "EGL_RED_SIZE",
        "EGL_DEPTH_SIZE",
        "EGL_STENCIL_SIZE",
        "EGL_CONFIG_CAVEAT",
        "EGL_CONFIG_ID",
        "EGL_LEVEL",
        "EGL_MAX_PBUFFER_HEIGHT",
        "EGL_MAX_PBUFFER_PIXELS",
        "EGL_MAX_PBUFFER_WIDTH",
        "EGL_NATIVE_RENDERABLE",
        "EGL_NATIVE_VISUAL_ID",
        "EGL_NATIVE_VISUAL_TYPE",
        "EGL_PRESERVED_RESOURCES",
        "EGL_SAMPLES",
        "EGL_SAMPLE_BUFFERS",
        "EGL_SURFACE_TYPE",
        "EGL_TRANSPARENT_TYPE",
        "EGL_TRANSPARENT_RED_VALUE",
        "EGL_TRANSPARENT_GREEN_VALUE",
        "EGL_TRANSPARENT_BLUE_VALUE",
        "EGL_BIND_TO_TEXTURE_RGB",
        "EGL_BIND_TO_TEXTURE_RGBA",
        "EGL_MIN_SWAP_INTERVAL",
        "EGL_MAX_SWAP_INTERVAL",
        "EGL_LUMINANCE_SIZE",
        "EGL_ALPHA_MASK_SIZE",
        "EGL_COLOR_BUFFER_TYPE",
        "EGL_RENDERABLE_TYPE",
        "EGL_CONFORMANT",
        "EGL_DEPTH_ENCODING_NV",
        "EGL_DEPTH_ENCODING_NONLINEAR_NV"
};
int[] value = new int[1];
for (int i=0; i<attributes.length; i++) {
  int attribute = attributes[i];
  String name = names[i];
  if (!egl.eglGetConfigAttrib(display, config,
          attribute, value)) {
       // drain the EGL error queue
       do {
       } while (egl.eglGetError() != EGL10.EGL_SUCCESS);
  }
}
}

}
}
