package com.evriren;

import android.content.Intent;

import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.evriren.ad_services.IAdServicesFactory;

import java.util.ArrayList;

public class AdCenter implements IAdServiceListener {

    private IAdServicesFactory mADFactory;
    private long mCompleteCallbackAddress = 0;
    private long mDelayPreparingCallback = 0;
    private ArrayList<IAdService> mAdServices = new ArrayList<IAdService>();

    private static String msTrackingAttributionData = "";
    private static long msTrackingAttributionResultCallback;

    AdCenter () {
    }

    /**
     *  Method get queue for Start Task and fill it by needed tasks in order
     *  which is needed.
     *
     *  @param amtActivity Instance of current AMTActivity
     *  @param queue Instance of current StartTaskQueue
     */
    void fillStartTaskQueue(AMTActivity amtActivity, StartTaskQueue queue) {
        if (mADFactory != null) {
            throw new RuntimeException("Attempt to second initialization!");
        }

        mADFactory = amtActivity.getAdServicesFactory();
        if (mADFactory == null) {
            return;
        }

        final AdServiceType [] services = {
            AdServiceType.asUnity,
            AdServiceType.asAdMob,
            AdServiceType.asTapligh,
            AdServiceType.asFacebook
        };

        for (int i=0; i<services.length; ++i) {
            final AdServiceType serviceType = services[i];
            if (serviceType == AdServiceType.asUnity) { // need special processing compared with other Ads
                queue.addAsync(new Runnable() {
                    @Override
                    public void run() {
                        tryToCreateService(serviceType);
                    }
                });
            } else {
                queue.add(new Runnable() {
                    @Override
                    public void run() {
                        tryToCreateService(serviceType);
                    }
                });
            }
        }

        queue.add(new Runnable() {
            @Override
            public void run() {
                onInitializationCompleted();
            }
        });
    }

    /**
     *  Method create Ad Service if it is possible for current type of it.
     *  If non of Ad Service created - nothing will be stored.
     *
     *  @param serviceType Type of Ad Service which needed to create.
     */
    private void tryToCreateService(AdServiceType serviceType) {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }

        if (mADFactory == null) {
            return;
        }

        IAdService service = mADFactory.createAdService(serviceType);
        if (service != null) {
            service.addAdServiceListener(this);
            mAdServices.add(service);
        }
    }

    /**
     *  Method will call when init sequence is completed.
     */
    private void onInitializationCompleted() {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }

        if (activity.isActivated()) {
            onResume();
        }
    }

    /**
     *  Method call onResume for each Service.
     */
    void onResume() {
        for (IAdService service : mAdServices) {
            service.resume();
        }
    }

    /**
     *  Method call onPause for each Service.
     */
    void onPause() {
        for (IAdService service : mAdServices) {
            service.pause();
        }
    }

    /**
     *  Method call onDestroy for each Service.
     */
    void onDestroy() {
        for (IAdService service : mAdServices) {
            service.destroy();
        }
    }

    /**
     *  Method will call when user activate app (foreground).
     */
    void onAppActivate() {
    }

    /**
     *  Method will call when user deactivate app (background).
     */
    void onAppDeactivate() {
    }

    /**
     *  Method start load video requested by AdType and callbackAddress will be called
     *  when it will be ready or it won`t loaded
     *
     *  @param adType Needed AdType.
     *  @param zoneTag Tag of zone if it will be needed.
     *  @param onPrepareCallbackAddress Callback which will be called when prepared - needed to set up.
     */
    void prepareAd(int adType, String zoneTag, long onPrepareCallbackAddress) {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }

        if (mCompleteCallbackAddress != 0) {
            // Can be set up only one callback in any moment
            return;
        }

        // If the requested Video is prepared - just call Prepare callback
        if (hasAd(adType, zoneTag) == false) {
            boolean isLoadStarted = false;
            for (IAdService service : mAdServices) {
                if (service.getType().ordinal() == adType) {
                    isLoadStarted = true;
                    mDelayPreparingCallback = onPrepareCallbackAddress;
                    service.loadVideo(zoneTag);
                    break;
                }
            }

            if (isLoadStarted == false) { // If Ad not found - just inform that it cannot be loaded
                if (onPrepareCallbackAddress != 0) {
                    activity.runInGameThread(new Runnable() {
                        @Override
                        public void run() {
                            AMTRoot.onAdPrepared(false, onPrepareCallbackAddress);
                        }
                    });
                }
            }
        } else {
            if (onPrepareCallbackAddress != 0) {
                activity.runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AMTRoot.onAdPrepared(true, onPrepareCallbackAddress);
                    }
                });
            }
        }
    }

    /**
     *  Method return status of Ad by AdType and ZoneTag if it was needed.
     *
     *  @param adType Needed AdType.
     *  @param zoneTag Tag of zone if it will be needed.
     */
    boolean hasAd(int adType, String zoneTag) {
        for (IAdService service : mAdServices) {
            if (service.getType().ordinal() == adType) {
                return service.hasAd(zoneTag);
            }
        }

        return false;
    }

    /**
     *  Method start load video requested by AdType with ZoneTag and callback which will be called
     *  when user will be useful - client must get prize.
     *
     *  @param adType Needed AdType.
     *  @param zoneTag Tag of zone if it will be needed.
     *  @param completeCallbackAddress Callback which will be called when user is useful for Ad.
     */
    void showAd(int adType, String zoneTag, long completeCallbackAddress) {
        if (mCompleteCallbackAddress != 0) {
            // Possible only one video in the moment
            return;
        }

        mCompleteCallbackAddress = completeCallbackAddress;
        tryShowService(adType, zoneTag);
    }

    /**
     *  Method call service type when show needed.
     *
     *  @param adType Needed AdType.
     *  @param zoneTag Tag of zone if it will be needed.
     */
    private void tryShowService(int adType, String zoneTag) {
        for (IAdService service : mAdServices) {
            if (service.getType().ordinal() == adType && service.show(zoneTag)) {
                return;
            }
        }

        final long completeCallbackAddress = mCompleteCallbackAddress;
        mCompleteCallbackAddress = 0;

        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable()
            {
                @Override
                public void run() {
                    AMTRoot.onAdReward(0, completeCallbackAddress);
                }
            });
        }
    }

    /**
     *  Method get result Tracking Attribution Data  from callback.
     *
     *  @param trackingAttributionDataResult Received data.
     */
    public static void setTrackingAttributionData(String trackingAttributionDataResult) {
        if (trackingAttributionDataResult == null) {
            trackingAttributionDataResult = "";
        }

        msTrackingAttributionData = trackingAttributionDataResult;
        onTrackingAttributionReceived();
    }

    /**
     *  Currently not implemented.
     *
     *  @return Every time returns empty string
     */
    public static String getTrackingUID() {
        return "";
    }

    /**
     *  Method call Callback to be sure that client can use Tracking Attribution data.
     *  Method would call callback only once if needed parameters will be provided.
     *
     *  @param trackingAttributionResultCallback Callback which will call when it needs and updated
     */
    public static void getTrackingAttributionData(long trackingAttributionResultCallback) {
        msTrackingAttributionResultCallback = trackingAttributionResultCallback;
        onTrackingAttributionReceived();
    }

    /**
     *  Method will call native callback if needed parameters will be provided - an Tracking Data
     *  needed to provide to Native side.
     */
    private static void onTrackingAttributionReceived() {
        if (msTrackingAttributionData == null || msTrackingAttributionData.isEmpty()) {
            return;
        }

        if (msTrackingAttributionResultCallback == 0) {
            return;
        }

        final String data = msTrackingAttributionData;
        final long callback = msTrackingAttributionResultCallback;

        msTrackingAttributionResultCallback = 0;

        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onTrackingAttributionDataReceived(data, callback);
                }
            });
        }
    }

    /**
     *  Method passes the activity result received from the system to every service.
     *
     *  @param requestCode Request code got from system.
     *  @param resultCode Result code got from system.
     *  @param data Data got from system.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IAdService service : mAdServices) {
            service.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     *  Method pass Advertising ID to all services for their
     *  own use.
     *
     *  @param sAdvertisingId Advertising Id got from system
     */
    void setAdvertisingId(String sAdvertisingId) {
        for (IAdService service : mAdServices) {
            service.setAdvertisingId(sAdvertisingId);
        }
    }

    /**
     *  Method call when state of some Ad was changed between
     *  true / false.
     *
     *  @param isReady True if changed state depended to Ad ready to work / false if it can`t be used
     */
    @Override
    public void onAdAvailabilityChange(final boolean isReady) {
        if (mDelayPreparingCallback != 0) {
            final long prepareCallbackAddress = mDelayPreparingCallback;
            mDelayPreparingCallback = 0;
            AMTActivity activity = AMTActivity.get();
            if (activity != null) {
                activity.runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AMTRoot.onAdPrepared(isReady, prepareCallbackAddress);
                    }
                });
            }
        }
    }

    /**
     *  Method call when user finish watching of Video and
     *  service decide to give prize to user or not.
     *
     *  @param canGivePrize True if Service tell us that user deserve prize for Video watching
     */
    @Override
    public void onAdFinished(final boolean canGivePrize) {
        final long completeCallbackAddress = mCompleteCallbackAddress;

        mCompleteCallbackAddress = 0;

        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onAdReward(canGivePrize ? 1 : 0, completeCallbackAddress);
                }
            });
        }
    }
}
