/*
 * Drives Kernel's network, download, encoding and platform calls against a local HTTP server on a
 * free port, and reads the results back through Kernel's getters and the engine's log. The server
 * answers /data with a fixed 5000-byte buffer and /missing with 404. It answers /slow only once
 * the slow latch opens, and echoes the request body for any other path. Asynchronous requests are
 * awaited by idling the main looper until a response slot leaves code 3 or the engine logs
 * setDownloadProgress(2). External storage is mounted and given free space before the activity
 * starts, and the failure test changes it afterwards.
 */
package com.elbetor.sickbricks;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class NetworkTest extends KandTest
{
	private HttpServer server;
	private String url;
	/**
	 * Holds /slow requests on the server thread until a test or stop releases them, so a download
	 * can be kept running.
	 */
	private final CountDownLatch slow = new CountDownLatch(1);
	/**
	 * Served by /data; it is all zeros unless a test sets a byte.
	 */
	private final byte[] data = new byte[5000];

	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port; the real one is read back into url once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			// Path /data answers the shared buffer; every other path echoes the request body,
			// which is empty for a GET.
			byte[] body = exchange.getRequestURI().getPath().equals("/data") ? data : exchange.getRequestBody().readAllBytes();
			if (exchange.getRequestURI().getPath().equals("/slow"))
				try { slow.await(); } catch (InterruptedException e) { }
			// For HttpServer a length of 0 means a chunked body of any size and -1 means no body,
			// so an empty echo is sent as -1.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set before start so the activity sees a mounted card with free space.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		start();
	}

	@After
	public void stop()
	{
		// Releases any handler thread still blocked on /slow before the server stops.
		slow.countDown();
		server.stop(0);
	}

	/**
	 * Binds a socket to a free port and closes it on return, so a later connection to that port
	 * finds nothing listening.
	 */
	private static int closedPort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private void awaitSlot(int id) throws Exception
	{
		// A slot reads 3 while its request is outstanding, as the first test asserts right after
		// issuing the calls.
		await(() -> !ker.GetResponseCode(id).equals("3"));
	}

	@Test
	public void getFillsTheResponseSlotOnTheMainLooper() throws Exception
	{
		// Three requests cover success, an HTTP error status and a connection to a closed port.
		ker.GetUrlData(1, url + "/data", 0, 5);
		ker.GetUrlData(2, url + "/missing", 0, 5);
		ker.GetUrlData(3, "http://127.0.0.1:" + closedPort() + "/", 0, 5);
		// All three slots still read 3 straight after the calls, so the requests finish later, not
		// inside GetUrlData.
		assertEquals(asList("3", "3", "3"), asList(ker.GetResponseCode(1), ker.GetResponseCode(2), ker.GetResponseCode(3)));
		for (int id = 1; id <= 3; id++)
			awaitSlot(id);
		assertEquals(new String(data), ker.GetResponseBody(1));
		assertEquals("1", ker.GetResponseCode(1));
		// A non-200 status is reported as text in the body with code 0, not as a thrown error.
		assertEquals(asList("Http error : 404", "0"), asList(ker.GetResponseBody(2), ker.GetResponseCode(2)));
		// The body carries the connection error's message; only the word refused is checked.
		assertTrue(ker.GetResponseBody(3).contains("refused"));
		assertEquals("0", ker.GetResponseCode(3));
		// ClearResponse resets the slot to an empty body and code 0, the same code a failure
		// leaves.
		ker.ClearResponse(1);
		assertEquals(asList("", "0"), asList(ker.GetResponseBody(1), ker.GetResponseCode(1)));
	}

	@Test
	public void postSendsTheDataAsTheFormFieldPostdata() throws Exception
	{
		// The server echoes the request body, so the response shows the form encoding: under the
		// field postdata the space becomes + and & becomes %26.
		ker.GetUrlPostData(4, url + "/echo", "a b&c", 0, 5);
		awaitSlot(4);
		assertEquals(asList("postdata=a+b%26c", "1"), asList(ker.GetResponseBody(4), ker.GetResponseCode(4)));
	}

	private List<String> download(String from, File to, float start, float end) throws Exception
	{
		// Cleared so progress lines from earlier downloads do not count toward the awaited end.
		ShadowLog.clear();
		ker.downloadOnSDCard("t", from, to.getPath(), 0, 0, start, end);
		// setDownloadProgress(2) is the last line each download logs, on success or failure, so it
		// marks the end.
		await(() -> calls("setDownloadProgress(2)").size() == 1);
		return calls("setDownloadProgress", "collectHttpError");
	}

	@Test
	public void sdCardDownloadWritesTheFileAndClimbsTheProgress() throws Exception
	{
		// A non-zero last byte lets the file comparison catch a truncated write.
		data[4999] = 7;
		// The nested directories do not exist yet, so the download has to create them.
		File file = new File(Environment.getExternalStorageDirectory(), "new/dir/data.bin");
		// The dialog is opened and the looper idled so it exists before the download updates it.
		act.StartProgressDialog("t", 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> progress = download(url + "/data", file, 0.25f, 0.75f);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		// Progress runs from the start fraction to the end fraction and then 2; with 0.25 and 0.75
		// the first line is 0.25 and the one before 2 is 0.75.
		assertEquals(asList("setDownloadProgress(0.25)", "setDownloadProgress(0.75)", "setDownloadProgress(2)"), asList(progress.get(0), progress.get(progress.size() - 2), progress.get(progress.size() - 1)));
		for (int i = 1; i < progress.size() - 1; i++)
			assertTrue(Float.parseFloat(progress.get(i).substring(20, progress.get(i).length() - 1)) > Float.parseFloat(progress.get(i - 1).substring(20, progress.get(i - 1).length() - 1)));
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog shows percent, so the end fraction 0.75 gives 75.
		assertEquals(75, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
	}

	@Test
	public void aSecondDownloadWhileOneRunsIsRefused() throws Exception
	{
		File file = new File(Environment.getExternalStorageDirectory(), "slow.bin");
		// The server holds this request until slow opens, so this download is still running when
		// the second one is issued.
		ker.downloadOnSDCard("t", url + "/slow", file.getPath(), 0, 0, 0.1f, 0.2f);
		await(() -> calls("setDownloadProgress(0.1)").size() == 1);
		// Issued while the first runs; the check below shows it leaves no progress line at all.
		ker.downloadOnSDCard("t", url + "/data", file.getPath(), 0, 0, 0.5f, 0.6f);
		slow.countDown();
		await(() -> calls("setDownloadProgress(2)").size() == 1);
		// Only two lines appear, the first download's start fraction and its end; the second
		// download logged nothing.
		assertEquals(asList("setDownloadProgress(0.1)", "setDownloadProgress(2)"), calls("setDownloadProgress"));
	}

	@Test
	public void downloadFailuresReachTheEngineWithTheirErrorAndNoSuccess() throws Exception
	{
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root, "f.bin");
		// Each failure logs the start fraction 0, its error code, then 2; a text that is no URL
		// gives 1.
		assertEquals(asList("setDownloadProgress(0)", "collectHttpError(1)", "setDownloadProgress(2)"), download("nowhere", file, 0, 1));
		// A closed port gives 6.
		assertEquals(asList("setDownloadProgress(0)", "collectHttpError(6)", "setDownloadProgress(2)"), download("http://127.0.0.1:" + closedPort() + "/", file, 0, 1));
		// A card with no free blocks gives 10.
		ShadowStatFs.registerStats(root, 100, 0, 0);
		assertEquals(asList("setDownloadProgress(0)", "collectHttpError(10)", "setDownloadProgress(2)"), download(url + "/data", file, 0, 1));
		// A storage directory that does not exist gives 9.
		ShadowEnvironment.setExternalStorageDirectory(new File(root, "absent").toPath());
		assertEquals(asList("setDownloadProgress(0)", "collectHttpError(9)", "setDownloadProgress(2)"), download(url + "/data", file, 0, 1));
		// An unmounted card gives 8, the code printHttpError names SDCARD_NOT_MOUNTED.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(asList("setDownloadProgress(0)", "collectHttpError(8)", "setDownloadProgress(2)"), download(url + "/data", file, 0, 1));
		// No failing case leaves the target file behind.
		assertFalse(file.exists());
	}

	@Test
	public void formPostIsSavedToTheSDCard() throws Exception
	{
		// HttpAccess is used directly: fields are added before openConnection, and the echoed form
		// is then written to the card.
		HttpAccess access = new HttpAccess(url + "/echo", 1, ker, act);
		access.addData("name", "bob smith");
		access.openConnection();
		File file = new File(Environment.getExternalStorageDirectory(), "form.txt");
		// writeStreamToSDCard returns the absolute path of the file it wrote.
		assertEquals(file.getAbsolutePath(), access.writeStreamToSDCard(file.getPath(), 0, 1));
		access.close();
		// Each pair is encoded as name=value followed by &, so even a single field ends with &.
		assertEquals("name=bob+smith&", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void printHttpErrorLogsTheErrorsName()
	{
		ShadowLog.clear();
		// Code 0 is logged at debug as no error; any other code, negative or out of range, is an
		// error, with Unknown Error when it has no name.
		for (int code : new int[] {0, 8, 99, -1})
			ker.printHttpError(code);
		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KERNEL"))
			logged.add(item.type + " " + item.msg);
		assertEquals(asList(Log.DEBUG + " No HTTP Error", Log.ERROR + " Error HTTP 8 : SDCARD_NOT_MOUNTED", Log.ERROR + " Error HTTP 99 : Unknown Error", Log.ERROR + " Error HTTP -1 : Unknown Error"), logged);
	}

	@Test
	public void base64RoundTripsAndBadTextDecodesEmpty()
	{
		// Covers zero, a negative byte, a letter, a newline and the highest positive byte.
		byte[] bytes = {0, -1, 65, 10, 127};
		assertArrayEquals(bytes, ker.Base64decode(ker.Base64encode2string(bytes)));
		// Text that does not decode yields an empty array, not null or a thrown error.
		assertEquals(0, ker.Base64decode("not base64!").length);
	}

	@Test
	public void desDecodesWhatItEncodedAndOnlyWithItsKey()
	{
		byte[] text = "brick wall".getBytes();
		// Encoding and decoding both use the key last given to CypherDESConstructor, here 8 bytes.
		ker.CypherDESConstructor("12345678".getBytes());
		byte[] secret = ker.CypherDESEncode(text);
		// Checks that the plain text does not show through the cipher bytes.
		assertFalse(new String(secret).contains("brick"));
		assertArrayEquals(text, ker.CypherDESDecode(secret));
		ker.CypherDESConstructor("87654321".getBytes());
		// Decoding under a different key returns null.
		assertNull(ker.CypherDESDecode(secret));
	}

	@Test
	public void systemInfoAnswersFromThePlatform() throws Exception
	{
		ApplicationInfo info = act.getApplicationInfo();
		// Each getter must match the platform's own value for the running app.
		assertEquals(asList(Locale.getDefault().getLanguage(), info.sourceDir, "com.elbetor.sickbricks", info.nativeLibraryDir, info.dataDir),
			asList(ker.GetLocaleLanguage(), ker.GetAppSourceDir(), ker.GetPackageName(), ker.GetAppLibDir(), ker.GetAppDataDir()));
		// Index 0 joins the mac address, device id and build serial with @.
		assertEquals(ker.macaddress + "@" + ker.deviceid + "@" + Build.SERIAL, ker.GetSytemInfo(0));
		// Indexes 1 to 3 give ssid, model and brand; index 4 gives the text nil.
		assertEquals(asList(ker.ssid, Build.MODEL, Build.BRAND, "nil"), asList(ker.GetSytemInfo(1), ker.GetSytemInfo(2), ker.GetSytemInfo(3), ker.GetSytemInfo(4)));
		// The compilation time is the package's last update time.
		assertEquals(act.getPackageManager().getPackageInfo(act.getPackageName(), 0).lastUpdateTime, ker.GetCompilationTime());
		assertEquals(1, ker.OBBGetVersionCode());
	}

	@Test
	public void linksKeyguardAndVibrator()
	{
		ker.OpenExternalLink("http://example.com/a");
		Intent link = shadowOf(act.getApplication()).getNextStartedActivity();
		// The link opens as a browsable view intent carrying the given address unchanged.
		assertEquals(asList(Intent.ACTION_VIEW, "http://example.com/a", true), asList(link.getAction(), link.getDataString(), link.hasCategory(Intent.CATEGORY_BROWSABLE)));
		KeyguardManager keyguard = (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
		// IsScreenLocked follows the keyguard's restricted input mode both ways.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		assertTrue(ker.IsScreenLocked());
		shadowOf(keyguard).setinRestrictedInputMode(false);
		assertFalse(ker.IsScreenLocked());
		Vibrator vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
		// VibrGo passes the milliseconds to the vibrator; VibrStop cancels it.
		ker.VibrGo(300);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		assertTrue(shadowOf(vibrator).isVibrating());
		ker.VibrStop();
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	/**
	 * Alert is called from a separate thread, as the engine would call it, and joined; the looper
	 * is then idled so the dialog is shown before it is read.
	 */
	private AlertDialog alert(int exitoption) throws Exception
	{
		Thread engine = new Thread(() -> ker.Alert(exitoption, "Title", "Text", "Button"));
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void alertShowsAndExitsOnlyWithExitOption() throws Exception
	{
		// Exit option 0 only dismisses the dialog; option 1 also finishes the activity when the
		// button is pressed.
		AlertDialog dialog = alert(0);
		assertEquals(asList("Title", "Text", "Button"), asList(shadowOf(dialog).getTitle().toString(), shadowOf(dialog).getMessage().toString(), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(act.isFinishing());
		alert(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.isFinishing());
	}
}
