package com.amazon.device.iap.model;

/** Stand-in for the Amazon in-app purchasing SDK (see PurchasingService): one page of updates. */
public final class PurchaseUpdatesResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	/**
	 * Unlike the Amazon SDK's class, this stub carries no receipts list.
	 */
	private final RequestId requestId;
	private final UserData userData;
	private final RequestStatus status;
	private final boolean hasMore;

	public PurchaseUpdatesResponse(RequestId requestId, UserData userData, RequestStatus status, boolean hasMore)
	{
		this.requestId = requestId;
		this.userData = userData;
		this.status = status;
		this.hasMore = hasMore;
	}

	public RequestId getRequestId()
	{
		return requestId;
	}

	public UserData getUserData()
	{
		return userData;
	}

	public RequestStatus getRequestStatus()
	{
		return status;
	}

	public boolean hasMore()
	{
		return hasMore;
	}
}
