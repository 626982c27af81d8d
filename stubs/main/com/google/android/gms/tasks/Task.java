// Stand-in for Google Play services' Task (not served here): the outcome of an SDK call, a result or an
// exception. The stand-ins do their work when the call is made; the listeners are told on the main looper,
// as the SDK tells them.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult>
{
	private final TResult mResult;
	private final Exception mException;

	public Task(TResult result, Exception exception)
	{
		mResult = result;
		mException = exception;
	}

	public boolean isSuccessful()
	{
		return mException == null;
	}

	public TResult getResult()
	{
		return mResult;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
