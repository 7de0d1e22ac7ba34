package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon in-app purchasing service, which can't be had here: a store where nobody
 * has paid. Each request answers the registered listener later on the main looper. A purchase
 * answers purchaseStatus (FAILED), the purchase updates hold no receipts, the user data fails (no
 * store account here), and the product data comes from the catalogue, every other sku being
 * unavailable. The catalogue starts empty; only a test's own call fills it or sets purchaseStatus.
 */
public final class PurchasingService
{
	public static final Map<String, Product> catalogue = new HashMap<String, Product>();
	public static PurchaseResponse.RequestStatus purchaseStatus = PurchaseResponse.RequestStatus.FAILED;

	private static final UserData NO_ACCOUNT = new UserData(null, null);
	private static PurchasingListener listener;

	private PurchasingService()
	{
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener)
	{
		listener = purchasingListener;
	}

	public static RequestId purchase(final String sku)
	{
		final RequestId id = new RequestId();
		final PurchaseResponse.RequestStatus status = purchaseStatus;
		answer(new Runnable()
		{
			public void run()
			{
				listener.onPurchaseResponse(new PurchaseResponse(id, NO_ACCOUNT, status, new Receipt(sku)));
			}
		});
		return id;
	}

	public static RequestId getProductData(Set<String> skus)
	{
		final RequestId id = new RequestId();
		final Map<String, Product> products = new HashMap<String, Product>();
		final Set<String> unavailable = new HashSet<String>();
		for (String sku : skus)
		{
			if (catalogue.containsKey(sku))
				products.put(sku, catalogue.get(sku));
			else
				unavailable.add(sku);
		}
		answer(new Runnable()
		{
			public void run()
			{
				listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable));
			}
		});
		return id;
	}

	/**
	 * The reset argument is ignored in this stub. The Amazon service restarts the receipt list
	 * from the beginning when it is true.
	 */
	public static RequestId getPurchaseUpdates(boolean reset)
	{
		final RequestId id = new RequestId();
		answer(new Runnable()
		{
			public void run()
			{
				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, NO_ACCOUNT, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, false));
			}
		});
		return id;
	}

	public static RequestId getUserData()
	{
		final RequestId id = new RequestId();
		answer(new Runnable()
		{
			public void run()
			{
				listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.FAILED, null));
			}
		});
		return id;
	}

	private static void answer(Runnable response)
	{
		new Handler(Looper.getMainLooper()).post(response);
	}
}
