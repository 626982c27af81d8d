/*
 * Forwards analytics events and parameters to the implementation supplied by the activity,
 * catching and logging any exception. init also starts a one-second ping loop on a Handler. While
 * the app is resumed, each tick logs a numbered start_game event. The loop stops for good once the
 * game_objects_created event is logged.
 */
package com.evriren.analytics;

import android.os.Handler;

import com.evriren.AMTActivity;

public class AMTFirebaseAnalytics
{
	private IAnalytics mImpl = null;
	
	private String TAG = "AMTFirebaseAnalytics";
	
	private Handler mHandler = null;
	private Runnable mPingF = null;
	/**
	 * Counts only active ticks, so three resumed seconds log the names 1, 2 and 3.
	 */
	private int mPingCounter = 0;
	
	private boolean mActive = false;
	
	public void init()
	{
		try
		{
			AMTActivity amt = AMTActivity.get();
			if(amt == null) return;
			
			mImpl = amt.getAnalyticsImpl();
			
			if(mImpl != null)
			{
				mImpl.init();
			}
			
			mHandler = new Handler();
		
			mPingF = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if(mActive) 
						{
							++mPingCounter;
							logFirebaseEvent("start_game", "init_ping", String.format("%d", mPingCounter), "");
						}
						
						// Reposting from inside the runnable keeps the loop going; once mHandler
						// is nulled, the loop ends.
						if(mHandler != null) mHandler.postDelayed(mPingF, 1000);
					}
					catch(Exception e)
					{
						AMTActivity.log(TAG, "PING ERROR: " + e.toString());
					}
				}
			};
			
			mPingF.run();
			
			// Catches up with an activity that was resumed before init, since onResume would
			// otherwise not arrive until the next resume.
			if(amt.isActivated()) onResume();
		}
	    catch (Exception e)
	    {
	    	AMTActivity.log(TAG, "ERROR: " + e.toString());
	    }
	}
	
	public void logFirebaseEvent(String _type, String _id, String _name, String _category)
    {
    	try
		{
    		if(_type.equals("start_game") && _id.equals("bfg_start") && _name.equals("game_objects_created"))
			{
				// stop and destroy ping handler at point when all game objects loaded
	    		if(mHandler != null)
				{
					mHandler.removeCallbacks(mPingF);
					mHandler = null;
				}
			}
    		
    		if(mImpl != null)
			{
				mImpl.logFirebaseEvent(_type, _id, _name, _category);
			}
		}
	    catch (Exception e)
	    {
	    	AMTActivity.log(TAG, "ERROR: " + e.toString());
	    }
    }
	
	public void setFirebaseParam(String _name, String _val)
    {
    	try
		{
    		if(mImpl != null)
			{
				mImpl.setFirebaseParam(_name, _val);
			}
		}
	    catch (Exception e)
	    {
	    	AMTActivity.log(TAG, "ERROR: " + e.toString());
	    }
    }
    
    public void onResume()
    {
    	mActive = true;
    }
    
    public void onPause()
    {
    	mActive = false;
    }
}
