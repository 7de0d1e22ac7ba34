/*
 * Plays a movie from an app asset, a file path or a URL into an OpenGL external texture that a
 * renderer samples each frame. initialize() must come first, and openAsset or openUrl go through
 * openInternal, which creates the texture, wraps it in a SurfaceTexture and points a MediaPlayer
 * at it. The player's decoder thread signals onFrameAvailable, which only sets a flag under the
 * object lock. The GL thread's update() then latches the frame and copies its transform, which
 * getUV reads. getStatus reports the int status codes below, and close() tears the player and
 * texture down in reverse order.
 */
package com.elbetor.sickbricks;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.IntBuffer;

public class MovieToTextureAndroid implements SurfaceTexture.OnFrameAvailableListener {
	
	/*
	 * Status enum values.
	*/
	public static final int ERROR			= 0;
	/**
	 * Codes returned by getStatus; currentStatus always holds one of them.
	 */
	public static final int NO_MOVIE 		= 1;
	public static final int LOADING			= 2;
	public static final int PLAYING			= 3;
	public static final int PAUSED			= 4;
	public static final int STOPPED			= 5;
	
	/**
	 * The open methods test their int flags against zero, so any nonzero value counts as true, not
	 * only TRUE.
	 */
	public static final int FALSE			= 0;
	public static final int TRUE			= 1;	
	
	private final AssetManager assetManager;
	
	/*
	 * The Android MediaPlayer and SurfaceTexture objects.
	 */
	
	private boolean					initialized;
	
	private int						currentStatus;
	private MediaPlayer				mediaPlayer;
	/**
	 * Holds the name filled in by glGenTextures in openInternal; getCurrentGlTextureName reads
	 * slot 0 even before any open, when it is still 0.
	 */
	private IntBuffer				glTextureNames; /* An array of OpenGL texture names. For now there's just one. */
	private SurfaceTexture			surfaceTexture;
	
	/**
	 * Set by the decoder thread and cleared by update() or close(), always under the object lock.
	 */
	private boolean					frameAvailable;
	/**
	 * Stays false from open until the first update() that latches a frame; getStatus reports
	 * LOADING while it is false and the movie is PLAYING.
	 */
	private boolean					textureValid;
	/**
	 * -1 means no track selection after prepare.
	 */
	private int						audioTrackIndex;
	/*
	 * The matrix applied to the texture when drawing. The matrix is automatically
	 * initialized by surfaceTexture.getTransformMatrix( surfaceTextureTransfMtx ), which
	 * replaces the entire matrix; it is not a read/modify/write operation.
	 */
	float[] surfaceTextureTransfMtx;
	
	public MovieToTextureAndroid(final AssetManager assetManager) {
		this.assetManager 		= assetManager; /* Remember for later. */
		this.initialized		= false;
		this.currentStatus		= NO_MOVIE;
		this.mediaPlayer		= null;
		this.glTextureNames		= IntBuffer.allocate( 1 );
		this.surfaceTexture		= null;
		this.textureValid		= false;
		this.audioTrackIndex	= -1;
		this.surfaceTextureTransfMtx = new float[16];
	}
	
	@Override
	protected void finalize()
	{
		// Releases the player and texture if the owner never called shutdown().
		shutdown();
	}
	
	/**
	 * Must precede any open or close; without it checkForNotInitialized only logs an error and the
	 * call still proceeds.
	 */
	public void initialize() {
		initialized		= true;
		currentStatus 	= NO_MOVIE;
	}
	
	public void shutdown() {
		if ( initialized ) {
			close();
			initialized		= false;
		}
	}
	
	public void setAudioTrack(final int audioTrackIndex) {
		this.audioTrackIndex = audioTrackIndex;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void switchToAudioTrack(final MediaPlayer audioTrackMediaPlayer) {
		// selectTrack needs API 16, hence the runtime check alongside the annotation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (this.audioTrackIndex >= 0 && audioTrackMediaPlayer != null) {
				// The stored index is shifted by one, so setAudioTrack(0) selects player track 1.
				audioTrackMediaPlayer.selectTrack(this.audioTrackIndex + 1);
			}
		}
	}
	
	/**
	 * Must run on the thread owning the GL context, since it issues GL calls directly. prepare()
	 * is synchronous, so this blocks until the source is ready.
	 */
	private void openInternal(final String assetNameOrUrl, final int fileinresource, final int playImmediately, final int looped, final boolean fromUrl) {
		checkForNotInitialized();
	
			close(); /* Ensure we're in the closed state. */
	
			currentStatus = LOADING;
	
			checkForGlErrors("open, before any operations:" );
	
			GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
			checkForGlErrors("open, glActiveTexture" );
	
			/* Create a new OpenGL texture object. */
			GLES20.glGenTextures(1, glTextureNames);
			checkForGlErrors("open, glGenTextures" );
	
			GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, glTextureNames.get( 0 ) );
			checkForGlErrors("open, glBindTexture" );
	
			/* Create a new Android SurfaceTexture object using the OpenGL texture, and set ourself as the listener. */
			surfaceTexture = new SurfaceTexture(glTextureNames.get( 0 ) );
			surfaceTexture.setOnFrameAvailableListener(this);
	
			textureValid = false;
	
			/* Create a new Android MediaPlayer object and prepare it to play. */
			try {
				mediaPlayer = new MediaPlayer();
				
				if (fromUrl) {
					mediaPlayer.setDataSource(assetNameOrUrl);
				} else if ( fileinresource!=0 ) {
					// Assets packed in the APK are reached through a descriptor plus offset and
					// length, not a path.
					AssetFileDescriptor afd = assetManager.openFd(assetNameOrUrl);
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				} else {
					mediaPlayer.setDataSource(assetNameOrUrl);
				}
				Surface surface = new Surface(surfaceTexture);
				mediaPlayer.setSurface(surface);
				surface.release();
	
				mediaPlayer.setLooping((looped!=0));
				mediaPlayer.prepare();
				switchToAudioTrack(mediaPlayer);
	
				if (playImmediately != 0) {
					mediaPlayer.start();
					currentStatus = PLAYING;
				} else {
					currentStatus = STOPPED;
				}
			} catch (IOException ioe) {
				// The texture and SurfaceTexture created above stay allocated; status is no longer
				// NO_MOVIE, so a later close() still frees them.
				currentStatus = ERROR;
                Log.d("KERNEL VIDEO", " " + ioe);
			}
		}

	public void openAsset(final String movieName, final int fileinresource, final int playImmediately, final int looped) {
		openInternal(movieName, fileinresource, playImmediately, looped, false);
	}
	
	public void openUrl(final String movieUrl, final int playImmediately, final int looped) {
		openInternal(movieUrl, 0, playImmediately, looped, true);
	}
	
	public void close() {
		checkForNotInitialized();
		// NO_MOVIE marks that nothing was opened, so repeated close() calls do nothing.
		if (currentStatus != NO_MOVIE) {
			if (currentStatus == PLAYING) {
				// Not stop(): the player is released below, so it needs no new prepare.
				mediaPlayer.stop();
			}

			currentStatus = NO_MOVIE;

			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			if (surfaceTexture != null) {
				checkForGlErrors( "close, before any operations:" );

				surfaceTexture.setOnFrameAvailableListener(null);
				surfaceTexture.release();
				surfaceTexture = null;

				checkForGlErrors("close, after surfaceTexture release" );

				// Unbinds the external texture before deleting its name.
				GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0 );
				GLES20.glDeleteTextures(1, glTextureNames);
			}

			synchronized (this) {
				frameAvailable = false;
			}

			textureValid = false;
		}
	}

	public void play() {
		if ( mediaPlayer != null ) {
			// Also clears a STOPPED set by getStatus when playback ended.
			currentStatus = PLAYING;
			mediaPlayer.start();
		}
	}

	public void pause() {
		if ( mediaPlayer != null ) {
			mediaPlayer.pause();
			currentStatus = PAUSED;
		}
	}

	public void stop() {
		if ( mediaPlayer != null ) {
			mediaPlayer.stop();
			currentStatus = STOPPED;
			// A stopped player must be prepared again before play() can start it.
			try {
				mediaPlayer.prepare();
			} catch (IOException ioe) {
				currentStatus = ERROR;
				Log.d("KERNEL VIDEO", " " + ioe);
			}
		}
	}

	public void update() {
		synchronized ( this ) {
			// Only the GL thread may call this, because updateTexImage works on the texture in the
			// current context.
			if (frameAvailable)
			{
				if (surfaceTexture!=null)
				{
					try {
						surfaceTexture.updateTexImage();
					} catch (RuntimeException ex) {
						// The failure is logged, and the code below still marks the texture valid
						// and consumes the flag.
						Log.w("MovieToTextureAndroid", "exception while updateTexImage: ", ex);
					}
					surfaceTexture.getTransformMatrix(surfaceTextureTransfMtx);
					textureValid = true;
					frameAvailable = false;
				}
			}
		}
	}

	/**
	 * Reads the column-major 4x4 matrix: [12],[13] are the translation and [0],[5] the scale,
	 * giving uv = {u0, v0, u0+su, v0+sv}. An identity matrix gives 0,0,1,1. A matrix with [5]=-1
	 * and [13]=1 gives v0=1, v1=0, a vertical flip.
	 */
	public void getUV(float uv[])
	{
		synchronized ( this ) {
			uv[0] = surfaceTextureTransfMtx[12];
			uv[1] = surfaceTextureTransfMtx[13];
			uv[2] = surfaceTextureTransfMtx[0]+surfaceTextureTransfMtx[12];
			uv[3] = surfaceTextureTransfMtx[5]+surfaceTextureTransfMtx[13];
		}
	}

	public int getTimecode() {
		// Milliseconds from the player; getCurrentTime gives the same position in seconds, e.g.
		// 2500 becomes 2.5.
		return ( mediaPlayer != null ) ? mediaPlayer.getCurrentPosition() : 0;
	}

	public int getStatus() {
		if ( currentStatus == PLAYING ) {
			if (mediaPlayer != null) {
				// Playback ending while status was PLAYING downgrades it to STOPPED here, so this
				// getter also changes state.
				if ( !mediaPlayer.isPlaying() ) {
					currentStatus = STOPPED;
				}
			}
			// Checked inside the PLAYING branch, so a movie that just dropped to STOPPED still
			// reports LOADING if no frame was ever latched.
			if (textureValid==false) return LOADING;
		}
		return currentStatus;
	}

	public int getCurrentGlTextureTarget()
	{
		return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
	}

	public int getCurrentGlTextureName() {
		return glTextureNames.get( 0 );
	}

	public int getCurrentWidth() {
		return ( mediaPlayer != null ) ? mediaPlayer.getVideoWidth() : 0;
	}

	public int getCurrentHeight() {
		return ( mediaPlayer != null ) ? mediaPlayer.getVideoHeight() : 0;
	}
	
	public double getPreferredRotation() {
		return 0.0;
	}
	
	public double getCurrentTime() {
	    return ( mediaPlayer != null ) ? mediaPlayer.getCurrentPosition()/1000.0 : 0.0;
	}

	//Implements OnFrameAvailableListener.
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTextureIn) {
		// Important! This function is typically called from a different thread, so don't make any
		// UI or OpenGL calls here.
		synchronized ( this ) {
			frameAvailable = true;
		}
	}

	private void checkForNotInitialized() {
		if (!initialized) {
			Log.e( "MovieToTextureAndroid", "Class has not been initialized." );
		}
	}
	
	private void checkForGlErrors( final String operation ) {
		int error;
		// GL can hold several error flags at once, so the loop drains them until GL_NO_ERROR.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e( "MovieToTextureAndroid", operation + " glGetError returned " + error );
		}
	}
};
