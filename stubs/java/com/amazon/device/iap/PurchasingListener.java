package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Stand-in for the Amazon in-app purchasing SDK (see PurchasingService): the listener that the
 * store answers.
 */
public interface PurchasingListener
{
	void onUserDataResponse(UserDataResponse response);

	void onProductDataResponse(ProductDataResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);

	void onPurchaseResponse(PurchaseResponse response);
}
