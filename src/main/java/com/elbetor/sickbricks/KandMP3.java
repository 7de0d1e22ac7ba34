/*
 * Thin wrapper that turns play, pause, resume, stop and volume calls into calls on an
 * AsyncMediaPlayer. The static activity must be set before the first instance, because that
 * instance caches the shared AssetManager.
 */
package com.elbetor.sickbricks;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

public class KandMP3 {

	public static KandActivity activity;
	private AssetFileDescriptor afd=null;
	private AsyncMediaPlayer player;
	public static AssetManager asset=null;
 
	public KandMP3()
	{
		if (asset==null)// first
 			asset=activity.getAssets();
		player=new AsyncMediaPlayer(this);
		player.init();
	}
	
	public void PlayMP3(String file,int fileinresource,int nb_repeat,float vol)
	{
		
		// A positive count includes the first play, so 3 becomes 2 further repeats. Any negative
		// count becomes -1, and 0 is passed through unchanged.
		if (nb_repeat>0)
		{  // the initial play counts as one repetition
		    nb_repeat--; 
		} else if (nb_repeat<0)
	    {	nb_repeat=-1;
        }
		player.play(file,fileinresource,nb_repeat,vol);

	}
	         
	public void PauseMP3()
	{	player.pause();
	}
	public void ResumeMP3()
	{	player.resume();
	}

	public void StopMP3()
	{	player.stop();
	}

	public void SetVolumeMP3(float vol)
	{	player.setVolume(vol, vol);
	}


}
