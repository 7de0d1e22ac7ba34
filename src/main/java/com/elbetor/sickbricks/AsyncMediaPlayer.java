/*
 * Plays one audio file at a time on a dedicated low-priority thread, so callers never block on
 * MediaPlayer setup. Public methods only enqueue a Job in a concurrent queue and notify a lock
 * object; run loops forever, waiting on that lock while the queue is empty and otherwise executing
 * jobs in arrival order. Each play job discards the previous MediaPlayer and builds a new one, and
 * the synchronized completion and error callbacks restart or release it. init must be called once
 * to start the thread before queued jobs are processed.
 */
package com.elbetor.sickbricks;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

class AsyncMediaPlayer implements Runnable, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Only its asset field is used, to open files whose fileinresource flag is non-zero.
	 */
	private KandMP3 origin;

	private Thread thread;
	private ConcurrentLinkedQueue<Job> job_list;
	private MediaPlayer player;
	/**
	 * Kept open while the player reads from it; closed in shutdown_player before the player is
	 * released.
	 */
	private AssetFileDescriptor afd;
	/**
	 * Last applied volumes, reapplied to each new player in init_player.
	 */
	private float l_volume, r_volume; // left -> right
	/**
	 * Remaining restarts after completion: 0 stops, -1 loops forever, a positive count restarts
	 * that many more times.
	 */
	private int repeat;
	/**
	 * Used only for wait/notify between callers and the worker thread; the queue itself needs no
	 * lock.
	 */
	private Object messenger;

	public static enum JobType
	{
		JOB_PLAY, JOB_STOP, JOB_RESUME, JOB_PAUSE, JOB_SET_VOLUME
	};

	private class Job
	{
		public JobType job_type;
		/**
		 * Arguments are stored untyped and cast back in run according to job_type, so the order
		 * used when enqueuing must match those casts.
		 */
		public Object job_arg, job_second_arg, job_third_arg, job_fourth_arg;

		public Job(JobType type)
		{
			job_type = type;
			job_arg = null;
			job_second_arg = null;
		}

		public Job(JobType type, Object arg)
		{
			job_type = type;
			job_arg = arg;
			job_second_arg = null;
		}

		public Job(JobType type, Object arg, Object second_arg)
		{
			job_type = type;
			job_arg = arg;
			job_second_arg = second_arg;
		}

		public Job(JobType type, Object arg, Object second_arg, Object third_arg)
		{
			job_type = type;
			job_arg = arg;
			job_second_arg = second_arg;
			job_third_arg = third_arg;
		}

		public Job(JobType type, Object arg, Object second_arg, Object third_arg, Object fourth_arg)
		{
			job_type = type;
			job_arg = arg;
			job_second_arg = second_arg;
			job_third_arg = third_arg;
			job_fourth_arg = fourth_arg;
		}
	}

	public AsyncMediaPlayer(KandMP3 p_origin)
	{
		origin = p_origin;
		thread = new Thread(this, "AsyncMediaPlayer");
		// MIN_PRIORITY+1 is 2 in standard Java.
		thread.setPriority(Thread.MIN_PRIORITY+1); // just above lowest
		job_list = new ConcurrentLinkedQueue<Job>();
		player = null;
		afd = null;
		l_volume = 0.5f;
		r_volume = 0.5f;
		messenger = new Object();
	}

	/**
	 * Must be called exactly once; starting a Thread a second time throws
	 * IllegalThreadStateException.
	 */
	public void init()
	{
		thread.start();
	}

	/**
	 * A non-zero fileinresource means filename is an asset path; zero means it is handed to
	 * setDataSource as a path or URL.
	 */
	public void play(String filename, int fileinresource, int nb_repeat, float volume)
	{
		job_list.add(new Job(JobType.JOB_PLAY, filename, fileinresource, nb_repeat, volume));
		// Notifying while holding the lock means the worker cannot miss the signal between its
		// empty check and its wait.
		synchronized (messenger)
		{
			messenger.notify();
		}
	}

	public void stop()
	{
		job_list.add(new Job(JobType.JOB_STOP));
		synchronized (messenger)
		{
			messenger.notify();
		}
	}

	public void pause()
	{
		job_list.add(new Job(JobType.JOB_PAUSE));
		synchronized (messenger)
		{
			messenger.notify();
		}
	}

	public void resume()
	{
		job_list.add(new Job(JobType.JOB_RESUME));
		synchronized (messenger)
		{
			messenger.notify();
		}
	}

	public void setVolume(float left_volume, float right_volume)
	{
		job_list.add(new Job(JobType.JOB_SET_VOLUME, left_volume, right_volume));
		synchronized (messenger)
		{
			messenger.notify();
		}
	}

	/**
	 * Synchronized because it runs both on the worker thread and from player callbacks; if closing
	 * or releasing throws, the exception is only logged.
	 */
	private synchronized void shutdown_player()
	{
		if (player != null)
		{
			try 
			{
				if (afd != null)
				{ 
					afd.close();
					afd = null; 
				}

				player.release();
				player = null;
			} catch (Exception e)
			{
				Log.e("KERNEL","AsyncMediaPlayer Exception: "+e.getMessage());
			}
		}
	}

	private void init_player()
	{
		player = new MediaPlayer();
		// New players start at the last stored volumes until job_play applies its own.
		player.setVolume(l_volume, r_volume);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	private void reset_player()
	{
		shutdown_player();
		init_player();
	}

	/**
	 * Any existing player is released first, so a new play always replaces the current one; e.g.
	 * nb_repeat 2 with volume 0.8 starts playback, sets both channels to 0.8 and leaves two
	 * restarts for onCompletion.
	 */
	private void job_play(String mp3_name, int fileinresource, int nb_repeat, float volume)
	{
		try
		{
			reset_player();
			// Asset files are opened through a descriptor with offset and length, because an asset
			// occupies a slice of a larger file.
			if (fileinresource != 0)
			{
				afd = origin.asset.openFd(mp3_name);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			else
			{
				player.setDataSource(mp3_name);
			}
			// prepare is synchronous and blocks this worker thread, not the caller.
			player.prepare();
			repeat = nb_repeat;
			player.start();
			l_volume = volume;
			r_volume = volume;
			player.setVolume(l_volume, r_volume);
		} catch (Exception e)
		{
			Log.e("KERNEL","AsyncMediaPlayer Exception: "+e.getMessage());
		}
	}

	private void job_stop()
	{
		shutdown_player();
	}

	private void job_resume()
	{
		// With no player present, start throws a NullPointerException that is caught and logged.
		try {player.start();} catch (Exception e) {Log.e("KERNEL","AsyncMediaPlayer Exception: "+e.getMessage());}
	}

	private void job_pause()
	{
		try {player.pause();} catch (Exception e) {Log.e("KERNEL","AsyncMediaPlayer Exception: "+e.getMessage());}
	}

	private void job_setVolume(float p_lvolume, float p_rvolume)
	{
		try
		{
			l_volume = p_lvolume;
			r_volume = p_rvolume;
			// The values are stored even when no player exists, so init_player applies them to the
			// next player.
			player.setVolume(l_volume, r_volume);
		} catch (Exception e) {Log.e("KERNEL","AsyncMediaPlayer Exception: "+e.getMessage());}
	}

	@Override
	public void run()
	{
		while (true)
		{
			if (job_list.isEmpty())
			{
				try
				{
					synchronized (messenger)
					{
						// Rechecked under the lock so a job added after the first check is not
						// slept through.
						if (job_list.isEmpty()) messenger.wait();
					}
				} catch (Exception e) {Log.e("KERNEL","AsyncMediaPlayer Exception: "+e.getMessage());}
			}
			else
			{
				// Only this thread removes jobs, so the queue is non-empty here.
				Job todo = job_list.remove();
				switch (todo.job_type)
				{
				case JOB_PLAY:
					job_play((String)todo.job_arg, (Integer)todo.job_second_arg, (Integer)todo.job_third_arg, (Float)todo.job_fourth_arg);
					break;
				case JOB_STOP:
					job_stop();
					break;
				case JOB_RESUME:
					job_resume();
					break;
				case JOB_PAUSE:
					job_pause();
					break;
				case JOB_SET_VOLUME:
					job_setVolume((Float)todo.job_arg, (Float)todo.job_second_arg);
					break;
				default: break;
				}
			}
		}
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not then call onCompletion;
	 * errors from a player already replaced are ignored.
	 */
	public synchronized boolean	onError(MediaPlayer mp, int what, int extra)
	{
		Log.w("KERNEL","AsyncMediaPlayer shutting down on error: ("+what+" ; "+extra+")");
		if (mp == player) shutdown_player();
		return true;
	}

	public synchronized void onCompletion(MediaPlayer mp)
	{
		// Restarts the same player; e.g. repeat 2 plays the file three times in total, while -1
		// never decrements and loops until a stop or a new play.
		if (repeat != 0 && mp == player)
		{
			player.start();
			if (repeat != -1)
			{ repeat--; }
		}
	}
}
