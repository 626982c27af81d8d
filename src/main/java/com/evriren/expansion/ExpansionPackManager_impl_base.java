package com.evriren.expansion;

public interface ExpansionPackManager_impl_base
{
	/**
	 * onComplete runs once the expansion files are ready to use.
	 */
	void init(Runnable onComplete);
	String getExpansionFilePath(boolean isMainFile);
	void onStart();
	void onStop();
	void onDestroy();
}
