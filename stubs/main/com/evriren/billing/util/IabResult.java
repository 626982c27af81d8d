// Stand-in for Google Play's in-app billing helper (not served here): the result of one billing operation.
package com.evriren.billing.util;

public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		return mResponse == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mResponse + " (" + IabHelper.getResponseDesc(mResponse) + "): " + mMessage;
	}
}
