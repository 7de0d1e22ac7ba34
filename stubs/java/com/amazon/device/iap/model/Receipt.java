package com.amazon.device.iap.model;

/** Stand-in for the Amazon in-app purchasing SDK (see PurchasingService): a purchase's receipt. */
public final class Receipt
{
	private final String sku;

	public Receipt(String sku)
	{
		this.sku = sku;
	}

	public String getSku()
	{
		return sku;
	}

	public String toJSON()
	{
		return "{\"sku\":\"" + sku + "\"}";
	}
}
