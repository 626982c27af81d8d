// Stand-in for Google Play services' task listener (not served here): told when a Task has finished.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult>
{
	void onComplete(Task<TResult> task);
}
