package com.elbetor.sickbricks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts KandActivity as the host does and reads what reached the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class KandTest
{
	protected ActivityController<KandActivity> controller;
	protected KandActivity act;
	protected Kernel ker;

	protected void start()
	{
		// setup() drives the activity through create, start and resume, as a launch does.
		controller = Robolectric.buildActivity(KandActivity.class).setup();
		act = controller.get();
		ker = act.ker;
	}

	/** The engine's calls that start with one of the prefixes, in order. */
	protected static List<String> calls(String... prefixes)
	{
		List<String> calls = new ArrayList<String>();
		// Order follows the log, not the prefixes; a call matching two prefixes is added twice.
		for (String call : engine())
			for (String prefix : prefixes)
				if (call.startsWith(prefix))
					calls.add(call);
		return calls;
	}

	/** Kernel.DrawIt from an engine thread, as the engine calls it; returns when DrawIt returns. */
	protected void draw() throws Exception
	{
		final Thread engine = new Thread()
		{
			public void run()
			{
				ker.DrawIt();
			}
		};
		engine.start();
		// Polls instead of join() so the main looper keeps being idled while the engine thread
		// runs.
		await(() -> !engine.isAlive());
	}

	/** The calls the engine stand-in logged, in order. */
	protected static List<String> engine(String tag)
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			calls.add(item.msg);
		return calls;
	}

	protected static List<String> engine()
	{
		return engine("KAND");
	}

	/** Runs the main looper until done answers true. */
	protected static void await(Callable<Boolean> done) throws Exception
	{
		// Gives up after 10 s and fails with the engine log, to show how far it got.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out; engine saw " + engine());
			// Work posted to the main looper runs only here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
