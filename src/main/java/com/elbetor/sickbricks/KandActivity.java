/*
 * Sets up the game process: onCreate fills the Kernel with paths, locale, device and network
 * details, wires the static helpers, builds the camera preview and the GL view, registers the
 * store listener, the Swrve and Fiksu SDKs and the downloader stub, and reads any deep link. The
 * engine then calls the public methods here. UI work is posted with runOnUiThread. Results go back
 * by writing Kernel fields such as purchaseover and licenceresult, into the static httpResponses
 * slots, or into the per-id web view maps that the getters read.
 */
package com.elbetor.sickbricks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;
import com.swrve.sdk.SwrveResourceManager;
import com.swrve.sdk.SwrveSDK;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * The activity that starts everything: it builds the Kernel and the GL view, fills the kernel with
 * what the platform tells, and serves the engine's calls that need the UI, the store, licences,
 * dialogs, the web view and the expansion file.
 */
public class KandActivity extends Activity
{
	/**
	 * Static so other classes can reach the activity and GL view; onCreate reassigns both, so a
	 * recreated activity replaces the earlier references.
	 */
	public static Context context;
	public static KandGL2View view;

	/**
	 * Result of one HTTP request; until the handler first writes it, the body is the empty string
	 * and Code is 0.
	 */
	public static class HttpSlot
	{
		public String ReponseBody = "";
		public int Code;
	}

	/**
	 * Filled once here so every slot exists before any response arrives; handleMessage indexes it
	 * with msg.arg1, which must lie in 0..31.
	 */
	public static HttpSlot[] httpResponses = new HttpSlot[32];
	static
	{
		for (int i = 0; i < httpResponses.length; i++)
			httpResponses[i] = new HttpSlot();
	}

	public Kernel ker;
	public boolean bSwrve;
	public boolean bFiksu;
	public SwrveResourceManager swrveResourceManager;
	/**
	 * OBBInitializeDownload sets 1 when the file already exists; a value of 2 makes onResume
	 * reconnect the downloader stub.
	 */
	public int obbStatus;
	public IStub mDownloaderClientStub;

	// slot arg1 gets the body (what=1) or the error text (what=0); Code becomes what
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A Handler built without a Looper binds to the thread that constructs the activity,
			// so these writes run on that thread's message queue.
			httpResponses[msg.arg1].ReponseBody = (String) msg.obj;
			httpResponses[msg.arg1].Code = msg.what;
		}
	};

	private ProgressDialog progressDialog;
	private WebView webView;
	private int webViewId;
	/**
	 * Page HTML and load-error text, keyed by the id passed to WebViewLoadUrl; the getters return
	 * empty bytes for an id with no entry.
	 */
	private final SparseArray<String> webViewData = new SparseArray<String>();
	private final SparseArray<String> webViewErrors = new SparseArray<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		ker = new Kernel(this);

		ApplicationInfo info = getApplicationInfo();
		ker.appsourcedir = info.sourceDir;
		ker.applibdir = info.nativeLibraryDir;
		ker.appdatadir = info.dataDir;
		ker.packagename = getPackageName();
		ker.localelanguage = Locale.getDefault().getLanguage();
		ker.deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		WifiInfo wifi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		ker.macaddress = wifi.getMacAddress();
		ker.ssid = wifi.getSSID();
		ker.serial = Build.SERIAL;
		ker.model = Build.MODEL;
		ker.brand = Build.BRAND;
		try
		{
			// lastUpdateTime is milliseconds since the epoch; if the lookup fails, compilationtime
			// is left unassigned and only the log records it.
			ker.compilationtime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("KERNEL", "no package info: " + e);
		}

		// mtt is created and initialised here, before the GL view exists, and the static MTT
		// methods below all go through it.
		KandMP3.activity = this;
		KandKey.setActivity(this);
		KandSensors.setContext(this);
		KandSensors.setKernel(ker);
		mtt = new MovieToTextureAndroid(getAssets());
		mtt.initialize();

		ker.preview = new Preview(this, ker);
		view = new KandGL2View(this, ker, this);
		setContentView(view);

		PurchasingService.registerListener(getApplicationContext(), new AmzPurchasingListener(new AmzIapManager(this)));
		SwrveSDK.createInstance(getApplication());
		swrveResourceManager = SwrveSDK.getResourceManager();
		bSwrve = true;
		FiksuTrackingManager.initialize(getApplication());
		bFiksu = true;
		// The stub stays disconnected here; OBBInitializeDownload connects it, onResume reconnects
		// it while obbStatus is 2, and onPause always disconnects it.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(new KandIDownloaderClient(this), KandDownloaderService.class);
		readDeepLink(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		readDeepLink(intent);
	}

	/**
	 * Intents without data leave the map alone; each new link overwrites the single "deeplink"
	 * entry.
	 */
	private void readDeepLink(Intent intent)
	{
		if (intent.getData() != null)
			ker.swrve_deep_links.put("deeplink", intent.getData().toString());
	}

	/**
	 * Audio init runs before the game loop, both on a new thread named Kernel rather than the UI
	 * thread; every call starts another such thread.
	 */
	public void launchThread()
	{
		new Thread("Kernel")
		{
			public void run()
			{
				ker.alInit();
				ker.rungame();
			}
		}.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		view.onResume();
		// Shaders are reloaded only once GL is initialised, and the work is queued to run on the
		// view's renderer thread rather than here.
		if (KandGL2View.isinit)
		{
			view.queueEvent(new Runnable()
			{
				public void run()
				{
					ker.ShaderReload();
				}
			});
		}
		if (obbStatus == 2)
			mDownloaderClientStub.connect(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		view.onPause();
		mDownloaderClientStub.disconnect(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every pointer is reported with the same masked action and truncated coordinates: a
		// second finger going down (ACTION_POINTER_DOWN, 5) with pointer ids 3 and 7 yields two
		// calls, each with action 5.
		int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++)
			ker.TouchEventHandler(event.getPointerId(i), action, (int) event.getX(i), (int) event.getY(i));
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back, menu and search go to the engine and are consumed, so back does not finish the
		// activity; any other key gets the default handling.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				ker.backButtonPressed();
				return true;
			case KeyEvent.KEYCODE_MENU:
				ker.menuButtonPressed();
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				ker.searchButtonPressed();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns 0 when the package lookup fails, which GetObbFilePath would turn into a main.0 file
	 * name.
	 */
	public static int GetVersionCode(KandActivity activity)
	{
		try
		{
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("KERNEL", "no package info: " + e);
			return 0;
		}
	}

///////////////////////////////////////////////////////////////////////////////////
// MTT: carried out on the GL thread
///////////////////////////////////////////////////////////////////////////////////

	public static String mttplayfile;
	public static int mttfileinresource;
	public static int mttplayimmediatly;
	public static int mttplaylooped;
	public static boolean playmttassetasap;
	public static boolean playmtturlasap;
	public static boolean closemttasap;
	static MovieToTextureAndroid mtt;
	private static final float[] mttuv = new float[4];

	public static void PlayMTTAsset(String file, int fileinresource, int playimmediatly, int looped)
	{
		mtt.openAsset(file, fileinresource, playimmediatly, looped);
	}

	public static void PlayMTTUrl(String url, int playimmediatly, int looped)
	{
		mtt.openUrl(url, playimmediatly, looped);
	}

	public static void StopMTT()
	{
		mtt.close();
	}

	public static void UpdateMTT()
	{
		mtt.update();
	}

	public static int GetMTTStatus()
	{
		return mtt.getStatus();
	}

	/**
	 * Each call refreshes all four coordinates into the shared array and returns one; idx must be
	 * 0 to 3.
	 */
	public static float GetMTTuv(int idx)
	{
		mtt.getUV(mttuv);
		return mttuv[idx];
	}

	public static int GetMTTTimecode()
	{
		return mtt.getTimecode();
	}

	public static void SetMTTAudioTrack(int index)
	{
		mtt.setAudioTrack(index);
	}

	public static int GetMTTTextureName()
	{
		return mtt.getCurrentGlTextureName();
	}

	public static int GetMTTWidth()
	{
		return mtt.getCurrentWidth();
	}

	public static int GetMTTHeight()
	{
		return mtt.getCurrentHeight();
	}

///////////////////////////////////////////////////////////////////////////////////
// STORE
///////////////////////////////////////////////////////////////////////////////////

	public void RequestPurchase(String id)
	{
		PurchasingService.purchase(id);
	}

	public void RequestAmazonPurchaseResult(int result)
	{
		// Result 1 maps to purchaseover 1; any other result maps to 2.
		ker.purchaseover = (result == 1) ? 1 : 2;
	}

	public void RequestItemList(String[] id, String attribut, int cnt)
	{
		// Only the first cnt ids are requested, so cnt must not exceed id.length; duplicate ids
		// collapse in the set.
		PurchasingService.getProductData(new HashSet<String>(Arrays.asList(id).subList(0, cnt)));
	}

	public void RequestAmazonItemListResult(Map<String, Product> products)
	{
		// Writes purchasevalue only at indexes whose product came back and only for price, title
		// or description; other slots keep their old values, and purchaseover still becomes 1 when
		// nothing matched.
		for (int i = 0; i < ker.purchasecnt; i++)
		{
			Product product = products.get(ker.purchaseitem[i]);
			if (product == null)
				continue;
			if (ker.purchaseattribut.equals("price"))
				ker.purchasevalue[i] = product.getPrice();
			else if (ker.purchaseattribut.equals("title"))
				ker.purchasevalue[i] = product.getTitle();
			else if (ker.purchaseattribut.equals("description"))
				ker.purchasevalue[i] = product.getDescription();
		}
		ker.purchaseover = 1;
	}

	public void RequestPurchaseList()
	{
		PurchasingService.getPurchaseUpdates(true);
	}

///////////////////////////////////////////////////////////////////////////////////
// LICENCES
///////////////////////////////////////////////////////////////////////////////////

	public void CheckLicense()
	{
		// Each outcome becomes a numeric result with its code as detail: allow is 1, dontAllow 2,
		// applicationError 3.
		new LicenseChecker(this, new StrictPolicy(), KandDownloaderService.BASE64_PUBLIC_KEY).checkAccess(new LicenseCheckerCallback()
		{
			public void allow(int reason)
			{
				licenceResult(1, reason);
			}

			public void dontAllow(int reason)
			{
				licenceResult(2, reason);
			}

			public void applicationError(int errorCode)
			{
				licenceResult(3, errorCode);
			}
		});
	}

	private void licenceResult(int result, int detail)
	{
		// the detail first: the kernel reads it as soon as the result is set
		ker.licenceresultdetail = detail;
		ker.licenceresult = result;
	}

	public void CheckAmazonLicense()
	{
		PurchasingService.getUserData();
	}

///////////////////////////////////////////////////////////////////////////////////
// DIALOGS
///////////////////////////////////////////////////////////////////////////////////

	public void Alert(final int exitoption, final String title, final String txt, final String button)
	{
		// The dialog cannot be cancelled, so its button is the only way out; exitoption 1 finishes
		// the activity on tap, any other value just closes the dialog.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(KandActivity.this)
					.setTitle(title)
					.setMessage(txt)
					.setCancelable(false)
					.setPositiveButton(button, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (exitoption == 1)
								finish();
						}
					})
					.show();
			}
		});
	}

	public void StartProgressDialog(final String title, int a, int b)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				progressDialog = new ProgressDialog(KandActivity.this);
				progressDialog.setTitle(title);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	public void UpdateProgressDialog(final int percent)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Runnables posted to the UI thread run in order, so an update after
				// StartProgressDialog finds the dialog; after a dismiss it is skipped.
				if (progressDialog != null)
					progressDialog.setProgress(percent);
			}
		});
	}

	public void DismissProgressDialog()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = null;
			}
		});
	}

///////////////////////////////////////////////////////////////////////////////////
// WEB VIEW
///////////////////////////////////////////////////////////////////////////////////

	public void WebViewLoadUrl(final int id, final String url, final int hidden)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// One web view is created on first use and reused for every later load until
				// WebViewClose destroys it.
				if (webView == null)
				{
					webView = new WebView(KandActivity.this);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.addJavascriptInterface(new WebViewReader(), "KAND");
					webView.setWebViewClient(new WebViewClient()
					{
						@Override
						public void onPageFinished(WebView page, String pageUrl)
						{
							// Once loaded, the page's HTML is passed back through the bridge named
							// KAND and stored under the id current at that moment.
							page.loadUrl("javascript:window.KAND.html(document.documentElement.outerHTML);");
						}

						@Override
						public void onReceivedError(WebView page, int errorCode, String description, String failingUrl)
						{
							webViewErrors.put(webViewId, description);
						}
					});
					addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				// Old results for this id are cleared before loading; entries for other ids are
				// kept.
				webViewId = id;
				webViewData.remove(id);
				webViewErrors.remove(id);
				webView.setVisibility(hidden != 0 ? View.INVISIBLE : View.VISIBLE);
				webView.loadUrl(url);
			}
		});
	}

	private class WebViewReader
	{
		@JavascriptInterface
		public void html(String html)
		{
			// Called from JavaScript on a thread owned by the web view, not the UI thread, and
			// stores under the id of the most recent load.
			webViewData.put(webViewId, html);
		}
	}

	public void WebViewClose()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (webView != null)
				{
					((ViewGroup) webView.getParent()).removeView(webView);
					// The next WebViewLoadUrl builds a fresh view with the same client and bridge.
					webView.destroy();
					webView = null;
				}
			}
		});
	}

	public void WebViewDeleteCookies()
	{
		CookieManager.getInstance().removeAllCookie();
	}

	public long getLengthOfDataFromWebView(int id)
	{
		// Length in bytes after encoding with the platform default charset, not in characters; 0
		// for an id with no page yet.
		return getDataFromWebView(id).length;
	}

	public byte[] getDataFromWebView(int id)
	{
		return webViewData.get(id, "").getBytes();
	}

	public byte[] getErrorFromWebView(int id)
	{
		return webViewErrors.get(id, "").getBytes();
	}

	public void tweet(String message)
	{
		// The message is percent-encoded into the text parameter, so "hi there" becomes
		// text=hi%20there.
		ker.OpenExternalLink("https://twitter.com/intent/tweet?text=" + Uri.encode(message));
	}

///////////////////////////////////////////////////////////////////////////////////
// EXPANSION FILE
///////////////////////////////////////////////////////////////////////////////////

	public String GetObbFilePath(int version)
	{
		// Version 7 in package com.elbetor.sickbricks gives
		// obbDir/main.7.com.elbetor.sickbricks.obb.
		return new File(getObbDir(), "main." + version + "." + getPackageName() + ".obb").getPath();
	}

	public void OBBInitializeDownload()
	{
		// When the current version's file already exists, only status 1 is set and no download
		// service is started.
		if (new File(GetObbFilePath(GetVersionCode(this))).exists())
		{
			obbStatus = 1;
			return;
		}
		PendingIntent back = PendingIntent.getActivity(this, 0, new Intent(this, KandActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		DownloaderClientMarshaller.startDownloadServiceIfRequired(this, back, KandDownloaderService.class);
		mDownloaderClientStub.connect(this);
	}
}
