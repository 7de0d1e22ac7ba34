/*
 * Receives the asynchronous callbacks of the com.amazon.device.iap purchasing library and turns
 * each outcome into a numeric flag on mainActivity.ker or a call back into mainActivity, reached
 * through the AmzIapManager it holds. User data results set amzlicenceresult to 1 on success and 2
 * on failure or no support. Product data and purchase update failures set purchaseover to 2, while
 * the last page of purchase updates sets it to 1. Successful product data goes to
 * RequestAmazonItemListResult, and each purchase status handled here is reported through
 * RequestAmazonPurchaseResult as 1 for success and 0 otherwise.
 */
package com.elbetor.sickbricks;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.Set;

public class AmzPurchasingListener implements PurchasingListener
{
	private static final String TAG = "InAppPurchase";
	/**
	 * Used only to reach mainActivity; every callback dereferences it, so it must be non-null.
	 */
	private final AmzIapManager iapManager;

	public AmzPurchasingListener(AmzIapManager iapManager)
	{
		this.iapManager = iapManager;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

		final UserDataResponse.RequestStatus status = response.getRequestStatus();

		switch (status)
		{

			case SUCCESSFUL:
				Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
				iapManager.mainActivity.ker.amzlicenceresult = 1;
				break;

			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onUserDataResponse failed, status code is " + status);
				iapManager.mainActivity.ker.amzlicenceresult = 2;
				break;
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();

		Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

		switch (status)
		{
			case SUCCESSFUL:
				Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

				// Unavailable SKUs are only counted for the log; only the product data map is
				// passed on.
				final Set<String> unavailableSkus = response.getUnavailableSkus();
				Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
				Log.d(TAG, "--->enablePurchaseForSkus(response.getProductData())");
				Log.d(TAG, "--->disablePurchaseForSkus(response.getUnavailableSkus())");

				iapManager.mainActivity.RequestAmazonItemListResult(response.getProductData());

				break;

			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onProductDataResponse: failed, should retry request");
				// 2 marks a failed or unsupported request; nothing in this class retries it.
				iapManager.mainActivity.ker.purchaseover = 2;
				break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId ("
				+ response.getUserData().getUserId() + ")");

		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

		switch (status)
		{

			case SUCCESSFUL:
				// keep fetching until all updates have been delivered
				if (response.hasMore())
				{
					PurchasingService.getPurchaseUpdates(false);
				}
				else
				{
					iapManager.mainActivity.ker.purchaseover = 1;
				}
				break;

			case FAILED:
			case NOT_SUPPORTED:
				Log.d(TAG, "onProductDataResponse: failed, should retry request");
				iapManager.mainActivity.ker.purchaseover = 2;
				break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		// The request id and user data are dereferenced before the status is checked, so they are
		// expected for every status.
		final String requestId = response.getRequestId().toString();
		final String userId = response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();

		Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

		switch (status)
		{

			case SUCCESSFUL:
				final Receipt receipt = response.getReceipt();
				Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
				// Only this case reports 1; the receipt is logged but not otherwise kept.
				iapManager.mainActivity.RequestAmazonPurchaseResult(1);

				break;

			case ALREADY_PURCHASED:
				Log
						.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
				iapManager.mainActivity.RequestAmazonPurchaseResult(0);

				break;

			case INVALID_SKU:
				Log
						.d(TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");

				final Set<String> unavailableSkus = new HashSet<String>();
				unavailableSkus.add(response.getReceipt().getSku());
				Log.d(TAG, "onPurchaseResponse: disablePurchaseForSkus(unavailableSkus)");

				// An invalid SKU reports 0, the same as an earlier purchase or a failure.
				iapManager.mainActivity.RequestAmazonPurchaseResult(0);

				break;

			case FAILED:
			case NOT_SUPPORTED:
				Log
						.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");

				// Failure and lack of support both report 0, with no other cleanup in this method.
				iapManager.mainActivity.RequestAmazonPurchaseResult(0);

				break;
		}
	}
}
