/*
 * Checks Kernel's service calls through the platform shadows and the log tags of the analytics
 * libraries. It covers scheduled notifications, analytics and registration events, resources and
 * deep links, push delivery, the web view bridge and tweets. Each test starts an activity. It
 * reads the results from the alarm and notification shadows, the started intents, the content
 * view, or the SwrveSDK and Fiksu log lines.
 */
package com.elbetor.sickbricks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class ServicesTest extends KandTest
{
	@Test
	public void notificationIsScheduledShownAndCancelled()
	{
		start();
		long now = System.currentTimeMillis();
		ker.PostNotif(60, 1, "Come back", "q");
		ker.PostNotif(90, 2, "Other", "r");
		// The second notification is cancelled by its id, so only one alarm remains.
		ker.CancelNotif(2);
		ShadowAlarmManager alarms = shadowOf(act.getSystemService(AlarmManager.class));
		List<ShadowAlarmManager.ScheduledAlarm> all = alarms.getScheduledAlarms();
		assertEquals(1, all.size());
		assertEquals(AlarmManager.RTC_WAKEUP, all.get(0).type);
		// The delay is in seconds: 60 gives now plus 60000 ms, within one second for the time the
		// calls took.
		assertEquals(now + 60000, all.get(0).triggerAtTime, 1000);
		alarms.fireAlarm(all.get(0));
		shadowOf(Looper.getMainLooper()).idle();
		// The shown notification is found under the tag "Notif 1" and id 0, so the tag carries the
		// notification number.
		Notification n = shadowOf(act.getSystemService(NotificationManager.class)).getNotification("Notif 1", 0);
		assertEquals(act.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		// The last argument of PostNotif becomes the ticker text and also names the schedule
		// event.
		assertEquals("q", n.tickerText);
		assertEquals(KandActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Every PostNotif sends an event named after its last argument plus .schedule with the
		// delay, even the one cancelled afterwards.
		assertEquals(Arrays.asList("createInstance", "event q.schedule {delay=60}", "event r.schedule {delay=90}"), engine("SwrveSDK"));
	}

	@Test
	public void analyticsEventsReachSwrve()
	{
		start();
		ker.Swrve_PrepareEventParamInt("level", 3);
		ker.Swrve_PrepareEventParamString("mode", "hard");
		// Prepared parameters go with the next event and are then cleared, so lost carries none.
		ker.Swrve_SendEventParam("won");
		ker.Swrve_SendEventParam("lost");
		ker.Swrve_VirtualPurchase("bomb", "gold", 2, 50);
		// The gift amount reaches the library as a float, logged as 10.0.
		ker.Swrve_VirtualGift("gold", 10);
		ker.Swrve_AddUserInfo("age", "12");
		ker.Swrve_State(4);
		assertEquals(Arrays.asList("createInstance", "event won {mode=hard, level=3}", "event lost", "purchase bomb gold 2 50", "currencyGiven gold 10.0", "userUpdate {age=12}"), engine("SwrveSDK"));
		// Swrve_State only stores the state and logs nothing.
		assertEquals(4, ker.swrve_state);
	}

	@Test
	public void emptyNameOnlyClearsAndSwrveOffSendsNothing()
	{
		start();
		ker.Swrve_PrepareEventParamInt("a", 1);
		// An empty name sends nothing but clears the prepared parameters, so e goes out without a.
		ker.Swrve_SendEventParam("");
		ker.Swrve_SendEventParam("e");
		// With bSwrve off, none of the calls below is logged, not even the fiksu registration.
		// PostNotif sends no schedule event and Swrve_GetResource gives an empty string.
		act.bSwrve = false;
		ker.Swrve_PrepareEventParamInt("b", 1);
		ker.Swrve_SendEventParam("f");
		ker.Swrve_SendEventParam("fiksuregistrationevent1");
		ker.Swrve_VirtualPurchase("bomb", "gold", 2, 50);
		ker.Swrve_VirtualGift("gold", 10);
		ker.Swrve_AddUserInfo("age", "12");
		ker.Swrve_State(4);
		ker.PostNotif(60, 1, "m", "q");
		assertEquals("", ker.Swrve_GetResource("bomb", "price"));
		assertEquals(Arrays.asList("createInstance", "event e"), engine("SwrveSDK"));
		assertEquals(Arrays.asList("initialize"), engine("Fiksu"));
		// swrve_state stays 0 because Swrve_State is ignored as well.
		assertEquals(0, ker.swrve_state);
	}

	@Test
	public void fiksuEventsGoToFiksu()
	{
		start();
		for (int i = 1; i <= 3; i++)
			ker.Swrve_SendEventParam("fiksuregistrationevent" + i);
		// The price is scaled, so 1990000 arrives as 1.99, and the currency is upper-cased.
		ker.Swrve_PrepareEventParamInt("price", 1990000);
		ker.Swrve_PrepareEventParamString("currency", "eur");
		ker.Swrve_SendEventParam("fiksupurchaseevent1");
		// A fiksu name of no known kind is logged nowhere.
		ker.Swrve_SendEventParam("fiksuother");
		// With bFiksu off, the registration is dropped and not sent to SwrveSDK either.
		act.bFiksu = false;
		ker.Swrve_SendEventParam("fiksuregistrationevent1");
		assertEquals(Arrays.asList("initialize", "uploadRegistration EVENT1", "uploadRegistration EVENT2", "uploadRegistration EVENT3", "uploadPurchase EVENT1 1.99 EUR"), engine("Fiksu"));
		assertEquals(Arrays.asList("createInstance"), engine("SwrveSDK"));
	}

	@Test
	public void resourcesAndDeepLinks()
	{
		ActivityController<KandActivity> c = Robolectric.buildActivity(KandActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sb://a"))).setup();
		ker = c.get().ker;
		// An unknown resource gives ERROR while analytics is on.
		assertEquals("ERROR", ker.Swrve_GetResource("bomb", "price"));
		assertEquals("sb://a", ker.Swrve_GetResource("deeplink", ""));
		// The launch intent's data is returned once for deeplink; the next read is empty until
		// newIntent brings another.
		assertEquals("", ker.Swrve_GetResource("deeplink", ""));
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sb://b")));
		assertEquals("sb://b", ker.Swrve_GetResource("deeplink", ""));
	}

	@Test
	public void pushStartsIntentService()
	{
		start();
		// A push broadcast in the package's category is handed to GcmIntentService with its
		// extras.
		act.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.elbetor.sickbricks").putExtra("message", "hi"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent s = shadowOf(act.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), s.getComponent().getClassName());
		assertEquals("hi", s.getStringExtra("message"));
	}

	@Test
	public void webViewGivesPageHtml() throws Exception
	{
		start();
		// The last argument 1 loads the page hidden for reading its html; 0 shows the view.
		ker.WebViewLoadUrl(3, "http://a/", 1);
		ViewGroup root = act.findViewById(android.R.id.content);
		// The web view is added as the second child of the content view.
		WebView w = (WebView) root.getChildAt(1);
		ShadowWebView s = shadowOf(w);
		assertEquals(View.INVISIBLE, w.getVisibility());
		assertEquals("http://a/", s.getLastLoadedUrl());
		s.getWebViewClient().onPageFinished(w, "http://a/");
		// When the page finishes, the client loads script that passes the page's outer HTML to the
		// interface named KAND.
		assertEquals("javascript:window.KAND.html(document.documentElement.outerHTML);", s.getLastLoadedUrl());
		Object js = s.getJavascriptInterface("KAND");
		Method html = js.getClass().getMethod("html", String.class);
		assertTrue(html.isAnnotationPresent(JavascriptInterface.class));
		// setAccessible lets reflection call the method whatever the access of the interface
		// class.
		html.setAccessible(true);
		html.invoke(js, "<html></html>");
		// Data is kept per id, here 3; the page text is 13 characters long.
		assertEquals(13, ker.getLengthOfDataFromWebView(3));
		assertEquals("<html></html>", new String(ker.getDataFromWebView(3)));
		assertEquals(0, ker.getErrorFromWebView(3).length);
		// Loading again under the same id clears the stored html, shows the view and reuses it
		// instead of adding a child.
		ker.WebViewLoadUrl(3, "http://c/", 0);
		assertEquals(View.VISIBLE, w.getVisibility());
		assertEquals(0, ker.getLengthOfDataFromWebView(3));
		assertEquals(2, root.getChildCount());
	}

	@Test
	public void webViewErrorCloseAndCookies()
	{
		start();
		ker.WebViewLoadUrl(4, "http://b/", 0);
		ViewGroup root = act.findViewById(android.R.id.content);
		WebView w = (WebView) root.getChildAt(1);
		// A load error stores its description as the error bytes for id 4 and leaves no data.
		shadowOf(w).getWebViewClient().onReceivedError(w, -2, "host lookup", "http://b/");
		assertEquals("host lookup", new String(ker.getErrorFromWebView(4)));
		assertEquals(0, ker.getLengthOfDataFromWebView(4));
		// WebViewClose removes the web view, leaving only the original content child.
		ker.WebViewClose();
		assertEquals(1, root.getChildCount());
		CookieManager.getInstance().setCookie("http://b/", "k=v");
		ker.WebViewDeleteCookies();
		// WebViewDeleteCookies clears the cookie store, so the cookie just set is gone.
		assertNull(CookieManager.getInstance().getCookie("http://b/"));
	}

	@Test
	public void tweetOpensTweetIntent()
	{
		start();
		ker.tweet("won 3 & more");
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// Spaces become %20 and & becomes %26, so the text is percent-encoded, not form-encoded
		// with +.
		assertEquals("https://twitter.com/intent/tweet?text=won%203%20%26%20more", i.getDataString());
	}
}
