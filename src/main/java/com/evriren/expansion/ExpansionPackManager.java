/*
 * Forwards expansion-file path lookups and lifecycle calls to the activity's implementation, if
 * one exists; otherwise paths are empty and the calls do nothing.
 */
package com.evriren.expansion;

import com.evriren.AMTActivity;

public class ExpansionPackManager {

	ExpansionPackManager_impl_base mImpl;

	public ExpansionPackManager(Runnable onComplete) {
		AMTActivity activity = AMTActivity.get();
		if (activity != null) {
			mImpl = activity.getExpansionManagerImpl();
			if (mImpl == null)
				onComplete.run();
			else {
				mImpl.init(onComplete);
				// init receives onComplete before onStart is replayed for an activity that has
				// already started.
				if (activity.isStarted())
					mImpl.onStart();

			}
		}
	}

	public String getExpansionFilePath(boolean isMainFile) {
		if (mImpl == null)
			return "";
		return mImpl.getExpansionFilePath(isMainFile);
	}

	public void onStart() {
		if (mImpl != null)
			mImpl.onStart();
	}

	public void onStop() {
		if (mImpl != null)
			mImpl.onStop();
	}

	public void onDestroy() {
		if (mImpl != null)
			mImpl.onDestroy();
	}

}
