package com.elbetor.sickbricks;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for GLSurfaceView's GL thread, which Robolectric (no EGL) never runs. setRenderer starts
 * a daemon thread that waits until the view has a size, calls onSurfaceCreated and onSurfaceChanged,
 * then runs, in order, each queued event and one onDrawFrame per requestRender. The thread ends with
 * the test that started it.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView
{
	private static final List<Thread> glThreads = new ArrayList<Thread>();

	@RealObject
	private GLSurfaceView view;
	private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
	private GLSurfaceView.Renderer renderer;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer r)
	{
		renderer = r;
		Thread glThread = new Thread("GLThread")
		{
			public void run()
			{
				try
				{
					while (view.getWidth() == 0 || view.getHeight() == 0)
						Thread.sleep(10);
					renderer.onSurfaceCreated(null, null);
					renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
					while (true)
						events.take().run();
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		glThread.setDaemon(true);
		glThread.start();
		synchronized (glThreads)
		{
			glThreads.add(glThread);
		}
	}

	@Resetter
	public static void reset()
	{
		synchronized (glThreads)
		{
			for (Thread glThread : glThreads)
				glThread.interrupt();
			glThreads.clear();
		}
	}

	@Implementation
	protected void queueEvent(Runnable r)
	{
		events.add(r);
	}

	@Implementation
	protected void requestRender()
	{
		events.add(new Runnable()
		{
			public void run()
			{
				renderer.onDrawFrame(null);
			}
		});
	}

	/**
	 * Ignored: frames come only from requestRender, though GLSurfaceView's continuous mode draws
	 * unasked.
	 */
	@Implementation
	protected void setRenderMode(int renderMode)
	{
	}

	/**
	 * Keeps the GL thread running; GLSurfaceView pauses it.
	 */
	@Implementation
	protected void onPause()
	{
	}

	@Implementation
	protected void onResume()
	{
	}
}
