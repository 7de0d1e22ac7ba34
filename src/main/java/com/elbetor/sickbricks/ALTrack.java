/*
 * Wraps an AudioTrack so callers can push PCM bytes through nwrite, which logs write failures
 * instead of throwing them and, when the caller flags a system pause, blocks the writing thread
 * for a second after each write. The constructor scales the buffer size by a multiplier and sets a
 * position notification period, installing one shared listener whose callbacks do nothing.
 */
package com.elbetor.sickbricks;

import android.media.AudioTrack;
import android.util.Log;

public class ALTrack extends AudioTrack
{
	private static OnPlaybackPositionUpdateListener listener = null;
	
	/**
	 * Writes first, then sleeps only when issystempaused is exactly 1; any other value returns
	 * right after the write.
	 */
	public final void nwrite(byte[] audioData, int offsetInBytes, int sizeInBytes, int issystempaused)
	{
		try {
			write(audioData, offsetInBytes, sizeInBytes);
			
		} catch (Exception e) {Log.e("KERNEL","ALTrack nwrite Exception: "+e.getMessage());}
	
		if (issystempaused==1)
		{
			try {
				Thread.sleep(1000); // throttle the writer while the system is paused
			} catch (Exception e) {Log.e("KERNEL","ALTrack Thead.sleep Exception: "+e.getMessage());}
		}
	}
	
	/**
	 * Always reports 0, whatever the track's state.
	 */
	public final int NeedUpdate()
	{
		return 0;
	}

	public ALTrack (int streamType, int sampleRateInHz,int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, int BufferSizeInSamples,int multiplier, int PERSISTENT)
	throws IllegalArgumentException
	{
		// The byte buffer is multiplied by multiplier, e.g. 4096 bytes with multiplier 2 asks the
		// platform for 8192.
		super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes*multiplier, mode);
		// The listener is static, so the first track creates it and every later track reuses it.
		if(listener == null)
		{
			// shared no-op position listener
			listener = new OnPlaybackPositionUpdateListener()
			{
				@Override
				public void onPeriodicNotification(AudioTrack track) {
				}

				@Override
				public void onMarkerReached(AudioTrack track) {					
				}
			};

		}
		setPlaybackPositionUpdateListener(listener);
		// Integer division, e.g. 1024 samples with multiplier 2 gives a notification every 512
		// frames.
		setPositionNotificationPeriod(BufferSizeInSamples/multiplier);
		
		// A failed native setup is only logged; the constructor still returns, and the done
		// message is logged either way.
		if (getState() == AudioTrack.STATE_UNINITIALIZED) Log.e("KERNEL","ALTrack creation failed");
		Log.d("KERNEL","ALTrack creation done");

	}
	
};
