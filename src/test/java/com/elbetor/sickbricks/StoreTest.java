/*
 * Checks Kernel's store and licence calls, and AmzPurchasingListener, against the purchasing
 * service as it is set up here. Purchases answer FAILED unless purchaseStatus changes, product
 * data comes from catalogue, and user data fails. Kernel's blocking calls run on their own thread
 * while the main looper is idled, because the answers are posted to that looper. putBack restores
 * the static catalogue and status after each test.
 */
package com.elbetor.sickbricks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.android.vending.licensing.Policy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class StoreTest extends KandTest
{
	AmzPurchasingListener l;
	/**
	 * One request id and one user are reused for every response built by hand.
	 */
	RequestId id = new RequestId();
	UserData u = new UserData("u", "m");

	@Before
	public void setUp()
	{
		start();
		// The listener has its own manager, yet the checks below read its results from the
		// activity's Kernel fields.
		l = new AmzPurchasingListener(new AmzIapManager(act));
	}

	@After
	public void putBack()
	{
		// Both fields are static, so without this reset the next test would see this one's
		// catalogue and status.
		PurchasingService.catalogue.clear();
		PurchasingService.purchaseStatus = PurchaseResponse.RequestStatus.FAILED;
	}

	/** Runs a call that blocks as the engine's thread would, idling the main looper meanwhile. */
	<T> T block(Callable<T> call) throws Exception
	{
		FutureTask<T> f = new FutureTask<T>(call);
		new Thread(f).start();
		// Without idling, the answer posted to the main looper never runs and the call never
		// returns.
		await(f::isDone);
		return f.get();
	}

	@Test
	public void purchaseIsRefusedUnpaidAndPassesWhenLetThrough() throws Exception
	{
		// A refused purchase returns 2 and a successful one 1.
		assertEquals(2L, (long) block(() -> ker.RequestPurchase("a")));
		PurchasingService.purchaseStatus = PurchaseResponse.RequestStatus.SUCCESSFUL;
		assertEquals(1L, (long) block(() -> ker.RequestPurchase("a")));
	}

	@Test
	public void itemListGivesThePriceOrEmptyForUnavailable() throws Exception
	{
		PurchasingService.catalogue.put("a", new Product("1 EUR", "t", "d"));
		// The price attribute is read for each name; b is not in the catalogue, so its entry is
		// empty.
		assertArrayEquals(new String[] {"1 EUR", ""}, block(() -> ker.RequestItemList(new String[] {"a", "b"}, "price", 2)));
	}

	@Test
	public void purchaseListEnds() throws Exception
	{
		assertEquals(1L, (long) block(() -> ker.RequestPurchaseList()));
	}

	@Test
	public void licenceIsRefusedWaitingOrLater() throws Exception
	{
		// A refusal returns 2 plus the policy reason times 256, which puts the reason in the
		// second byte.
		long no = 2 + Policy.NOT_LICENSED * 256;
		assertEquals(no, (long) block(() -> ker.CheckLicense(0)));
		// Argument 1 returns 0 at once, and the result reads 0 until the check ends; then it holds
		// the value that argument 0 waits for.
		assertEquals(0, ker.CheckLicense(1) + ker.GetCheckLicenseResult());
		await(() -> ker.GetCheckLicenseResult() == no);
	}

	@Test
	public void amazonLicenceIsRefusedWaitingOrLater() throws Exception
	{
		// The Amazon check carries no reason byte: the failed user data gives plain 2.
		assertEquals(2L, (long) block(() -> ker.CheckAmazonLicense(0)));
		assertEquals(0, ker.CheckAmazonLicense(1) + ker.GetCheckAmazonLicenseResult());
		await(() -> ker.GetCheckAmazonLicenseResult() == 2);
	}

	// statuses in enum order: SUCCESSFUL first, then the failures
	@Test
	public void listenerEndsEachRequestByItsStatus()
	{
		// Each callback gets every status with its result field zeroed first; only SUCCESSFUL
		// gives 1 and every failure 2.
		String s = "";
		for (PurchaseResponse.RequestStatus r : PurchaseResponse.RequestStatus.values())
		{
			ker.purchaseover = 0;
			l.onPurchaseResponse(new PurchaseResponse(id, u, r, new Receipt("a")));
			s += r + "=" + ker.purchaseover + " ";
		}
		for (ProductDataResponse.RequestStatus r : ProductDataResponse.RequestStatus.values())
		{
			ker.purchaseover = 0;
			l.onProductDataResponse(new ProductDataResponse(id, r, Collections.<String, Product>emptyMap(), Collections.<String>emptySet()));
			s += ker.purchaseover;
		}
		for (PurchaseUpdatesResponse.RequestStatus r : PurchaseUpdatesResponse.RequestStatus.values())
		{
			ker.purchaseover = 0;
			l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, u, r, false));
			s += ker.purchaseover;
		}
		for (UserDataResponse.RequestStatus r : UserDataResponse.RequestStatus.values())
		{
			ker.amzlicenceresult = 0;
			l.onUserDataResponse(new UserDataResponse(id, r, u));
			s += ker.amzlicenceresult;
		}
		// The digits after the purchase statuses come from product data, purchase updates and user
		// data, three statuses each, SUCCESSFUL first.
		assertEquals("SUCCESSFUL=1 FAILED=2 INVALID_SKU=2 ALREADY_PURCHASED=2 NOT_SUPPORTED=2 122122122", s);
	}

	@Test
	public void itemListReadsTitleAndDescription()
	{
		ker.purchaseitem = new String[] {"a"};
		ker.purchasevalue = new String[1];
		// These fields are set as a list request would leave them, so the response fills
		// purchasevalue by index.
		ker.purchasecnt = 1;
		String s = "";
		Map<String, Product> m = Collections.singletonMap("a", new Product("p", "t", "d"));
		for (String a : new String[] {"title", "description"})
		{
			// purchaseattribut selects the product field that is copied: title, then description.
			ker.purchaseattribut = a;
			l.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, m, Collections.<String>emptySet()));
			s += ker.purchasevalue[0];
		}
		assertEquals("td", s);
	}

	@Test
	public void purchaseUpdatesFollowHasMore() throws Exception
	{
		ker.purchaseover = 0;
		// With hasMore true the listener asks for another page instead of ending; purchaseover
		// becomes 1 once the service answers with hasMore false.
		l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, u, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, true));
		assertEquals(0, ker.purchaseover);
		await(() -> ker.purchaseover == 1);
	}
}
