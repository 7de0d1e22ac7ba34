/*
 * Robolectric tests of the camera preview, the recognition calls, the expansion file and the
 * download client, driven through the Kernel methods the engine uses. Cameras are registered in
 * ShadowCamera per test and cleared afterwards. open, compute and obb set up the common starting
 * states, and the shared arrays carry results between the kernel and the assertions.
 */
package com.elbetor.sickbricks;

import static android.hardware.Camera.CameraInfo.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

public class DeviceTest extends KandTest
{
	/**
	 * n takes the nine recognition results, q the four quality values, p the five buffer values,
	 * and f is the one-byte frame passed wherever a buffer is needed.
	 */
	int[] n = new int[9], q = new int[4], p = new int[5];
	byte[] f = new byte[1];

	@After
	public void putBack()
	{
		ShadowCamera.clearCameraInfo();
	}

	/**
	 * Ids follow argument order: cameras(BACK, BACK, FRONT) makes ids 0 and 1 back-facing and 2
	 * front-facing.
	 */
	void cameras(int... facing)
	{
		for (int i = 0; i < facing.length; i++)
		{
			Camera.CameraInfo c = new Camera.CameraInfo();
			c.facing = facing[i];
			ShadowCamera.addCameraInfo(i, c);
		}
	}

	/** surfaceCameraCreate(1, w, h), then the surface as the system gives it. */
	Camera open(int w, int h)
	{
		start();
		ker.surfaceCameraCreate(1, w, h);
		// Lets any work posted to the main looper run before the preview's holder is used.
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceHolder s = ker.preview.getHolder();
		ker.preview.surfaceCreated(s);
		ker.preview.surfaceChanged(s, 0, w, h);
		return ker.preview.myCamera;
	}

	/** Computes once the recognition is free; the quality flags once done. */
	int[] compute(int type) throws Exception
	{
		// The recognition counts as free once GetResult puts something other than -1 in n[0].
		Callable<Boolean> done = () -> { ker.EltenexGetResult(n, q); return n[0] != -1; };
		await(done);
		ker.EltenexCompute(f, f, f, type);
		await(done);
		return q;
	}

	File obb(int version) throws Exception
	{
		start();
		ShadowEnvironment.addExternalDir("sd");
		// An offset of 0 creates the current version's file; -1 creates one for the previous
		// version, so the current file is missing.
		File o = new File(ker.GetObbFilePath(ker.OBBGetVersionCode() + version));
		o.createNewFile();
		return o;
	}

	@Test
	public void cameraPreviewsTheLastBackCameraAtTheNearestSizeAndHandsOnEachFrameOnce()
	{
		// Expects camera 1, the last back camera, with macro focus chosen over auto and a 640x480
		// preview for the 600x400 request.
		cameras(CAMERA_FACING_BACK, CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
		ShadowCamera.ShadowParameters c1 = shadowOf(Camera.open(1).getParameters());
		c1.addSupportedPreviewSize(1280, 720);
		c1.setSupportedFocusModes("auto", "macro");
		Camera c = open(600, 400);
		assertTrue(ker.preview.getParent() != null && ker.preview.getVisibility() == View.VISIBLE && shadowOf(c).isPreviewing());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals("macro 480", c.getParameters().getFocusMode() + " " + c.getParameters().getPreviewSize().height);
		shadowOf(c).invokePreviewCallback(f);
		assertSame(f, ker.surfaceGetBuffer(p));
		// p holds a frame-ready flag, the camera id, width, height and a state; a second read
		// right after gives no frame, so each frame is handed over once.
		assertArrayEquals(new int[] {1, 1, 640, 480, 1}, p);
		ker.surfaceGetBuffer(p);
		assertEquals(0, p[0]);
	}

	@Test
	public void autoFocusRefocusesOnlyAfterTheLastReportAndSetZeroReleases()
	{
		cameras(CAMERA_FACING_BACK);
		Camera c = open(640, 480);
		ShadowCamera s = shadowOf(c);
		assertEquals("auto", c.getParameters().getFocusMode());
		s.invokeAutoFocusCallback(true, c);
		ker.surfaceCameraReFocus();
		assertTrue(s.hasRequestedAutoFocus());
		c.cancelAutoFocus(); // the run ends unreported: no new one
		ker.surfaceCameraReFocus();
		assertFalse(s.hasRequestedAutoFocus());
		ker.surfaceCameraSet(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(s.isReleased() && !s.isPreviewing() && ker.preview.myCamera == null);
		assertEquals(View.INVISIBLE, ker.preview.getVisibility());
		ker.surfaceGetBuffer(p);
		assertEquals(0, p[4]);
	}

	@Test
	public void withoutBackCameraNoneIsSelectedOrAddedAndUpsideDownIsStateTwo()
	{
		cameras(CAMERA_FACING_FRONT);
		start();
		// A 270-degree rotation yields state 2 in p[4]; with no back camera the id is -1 and the
		// preview is never added.
		shadowOf(act.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		ker.surfaceCameraCreate(1, 640, 480);
		ker.surfaceGetBuffer(p);
		assertArrayEquals(new int[] {0, -1, 0, 0, 2}, p);
		assertNull(ker.preview.getParent());
	}

	@Test
	public void recognitionRunsOneComputeAtATimeOnItsThreadAndEachCallReachesAlg() throws Exception
	{
		start();
		// holds the recognition thread inside Alg while the engine asks again
		ShadowLog.setTimeSupplier(() -> { synchronized (this) { return null; } });
		synchronized (this)
		{
			ker.EltenexCompute(f, f, f, 0);
			ker.EltenexCompute(f, f, f, 3);
			ker.EltenexGetResult(n, q);
		}
		// While the first compute is held inside Alg, GetResult reports -1.
		assertEquals(-1, n[0]);
		compute(128 + 3);
		// Five compute requests are made in this test but only four compute calls reach Alg below,
		// so the call made while busy is dropped.
		assertArrayEquals(new int[] {2, 2, 0, 0}, compute(1));
		assertArrayEquals(new int[] {0, 0, 0, 0}, compute(2));
		assertEquals("recognition stand-in (finds nothing) 0", ker.EltenexGetVersion() + " " + ker.EltenexGetDeviceOrientation());
		ker.EltenexInsertAccelerometerValues(1, 2, 3);
		ker.EltenexSetNEONSupportFlag(1);
		// Calls starting with getT are filtered out so only these requests are compared.
		assertEquals(asList("detectModelsInBufferJNI(0)", "detectTotemInBufferJNI(1)", "validateModelsInBufferJNI(0)", "getImageQualityIndicatorsInBufferJNI()",
			"getVersionJNI()", "getDeviceOrientationJNI()", "insertAccelerometerValuesJNI(1, 2, 3)", "setNEONSupportFlagJNI(1)"), engine("ALG").stream().filter(c -> !c.startsWith("getT")).toList());
	}

	@Test
	public void validationStepsOutThenBackAndResultsClearOnceRead() throws Exception
	{
		start();
		int[] flag = ReflectionHelpers.getField(ker, "eltenex_outDuringValidationFlag");
		String s = "";
		// q[2] follows the flag sequence 0,1,1,0,1 as 0,1,1,2,2: 1 once out, 2 once back and
		// staying there, and a later compute(0) reads 0.
		for (int v : new int[] {0, 1, 1, 0, 1})
		{
			flag[0] = v;
			s += compute(1)[2];
		}
		assertEquals("011220", s + compute(0)[2]);
		// Index 1 of each array gets the name's length, 3, 12, 12 and 11, so the second result is
		// easy to spot.
		for (String a : new String[] {"IDs", "IDsPositionX", "IDsPositionY", "IDsValidate"})
			((int[]) ReflectionHelpers.getField(ker, "eltenex_" + a + "Array"))[1] = a.length();
		ReflectionHelpers.setField(ker, "eltenex_qt", 2);
		ker.EltenexGetResult(n, q);
		// Results are laid out four per item after the count: n[1..4] for item 0, n[5..8] for item
		// 1; the next read keeps the count but zeroes the items.
		assertArrayEquals(new int[] {2, 0, 0, 0, 0, 3, 12, 12, 11}, n);
		ker.EltenexGetResult(n, q);
		assertArrayEquals(new int[] {2, 0, 0, 0, 0, 0, 0, 0, 0}, n);
	}

	@Test
	public void obbOfThisVersionPresentReportsOneAtOnce() throws Exception
	{
		File o = obb(0);
		ker.OBBInitializeDownload();
		o.delete();
		assertEquals(new File(act.getObbDir(), "main.7.com.elbetor.sickbricks.obb").getPath(), ker.GetObbFilePath(7));
		assertEquals(asList("ChangeStatusOBBFile(1)"), calls("ChangeStatus"));
		assertNull(shadowOf(act.getApplication()).getNextStartedService());
	}

	@Test
	public void obbMissingAsksTheServiceWhichIsRefusedAndReportsZero() throws Exception
	{
		obb(-1);
		Application app = act.getApplication();
		ServiceController<KandDownloaderService> s = Robolectric.buildService(KandDownloaderService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(act, KandDownloaderService.class), s.get().onBind(null));
		// Run on its own thread because the call only returns once the service has answered, as
		// the await below shows.
		Thread engine = new Thread(ker::OBBInitializeDownload);
		engine.start();
		await(() -> shadowOf(app).peekNextStartedService() != null);
		// Delivers the start intent the kernel sent; the service refuses it, giving status 0 and a
		// closed progress dialog.
		s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		await(() -> !engine.isAlive());
		assertEquals(asList("ChangeStatusOBBFile(0)"), calls("ChangeStatus"));
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
	}

	// fetching, connecting, downloading, completed, 4 paused, 4 failed, unknown
	@Test
	public void clientPutsProgressAndEachStateOnTheDialogAndStatus()
	{
		start();
		KandIDownloaderClient c = new KandIDownloaderClient(act);
		act.StartProgressDialog("t", 6, 0);
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		// 250 of 1000 bytes puts the dialog at 25 percent.
		c.onDownloadProgress(new DownloadProgressInfo(1000, 250));
		assertEquals(25, d.getProgress());
		String s = "";
		for (int state : new int[] {2, 3, 4, 5, 6, 7, 13, 14, 15, 16, 18, 19, 1})
		{
			// Resetting to 9 shows which states leave the status untouched: fetching and
			// downloading give 2, completed 1, connecting and paused keep 9, failed and unknown
			// give 0.
			act.obbStatus = 9;
			c.onDownloadStateChanged(state);
			s += act.obbStatus;
		}
		assertEquals("2921999900000", s);
		assertTrue(d.getProgress() == 100 && !d.isShowing());
	}
}
