package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/** Stand-in for the Amazon in-app purchasing SDK (see PurchasingService): the product data. */
public final class ProductDataResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final RequestId requestId;
	private final RequestStatus status;
	private final Map<String, Product> productData;
	private final Set<String> unavailableSkus;

	public ProductDataResponse(RequestId requestId, RequestStatus status, Map<String, Product> productData, Set<String> unavailableSkus)
	{
		this.requestId = requestId;
		this.status = status;
		this.productData = productData;
		this.unavailableSkus = unavailableSkus;
	}

	public RequestId getRequestId()
	{
		return requestId;
	}

	public RequestStatus getRequestStatus()
	{
		return status;
	}

	public Map<String, Product> getProductData()
	{
		return productData;
	}

	public Set<String> getUnavailableSkus()
	{
		return unavailableSkus;
	}
}
