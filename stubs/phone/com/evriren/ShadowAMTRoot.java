// Engine stand-in: the engine (a native C++ library) is a host that this machine lacks. This
// Robolectric shadow implements AMTRoot's native methods plainly: it prints one line per call,
// keeps the calls for a test or run to read, and answers as the engine does.
package com.evriren;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

@Implements(AMTRoot.class)
public class ShadowAMTRoot {

    /** One call the engine received: its name, arguments and the thread it came on. */
    public static class Call {
        public final String name;
        public final Object[] args;
        public final String thread;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
            this.thread = Thread.currentThread().getName();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; ++i) {
                if (i > 0)
                    sb.append(", ");
                sb.append(describe(args[i]));
            }
            return sb.append(") on ").append(thread).toString();
        }

        private static String describe(Object arg) {
            if (arg instanceof Bitmap)
                return "Bitmap " + ((Bitmap) arg).getWidth() + "x" + ((Bitmap) arg).getHeight();
            if (arg != null && arg.getClass().isArray())
                return arg.getClass().getComponentType().getSimpleName() + "[" + java.lang.reflect.Array.getLength(arg) + "]";
            return String.valueOf(arg);
        }
    }

    private static final List<Call> msCalls = new ArrayList<Call>();
    private static final Set<Integer> msPendingGSRequests = new HashSet<Integer>();
    private static int msLastGSRequestId = 0;

    /** What init answers; a test may make it fail. */
    public static volatile boolean initResult = true;
    /** Seconds the engine wants to keep running in background. */
    public static volatile int needRunInBg = 0;
    /** What onDownloadProgress and onDownloadStreaming answer; false cancels the download. */
    public static volatile boolean downloadAnswer = true;

    public static void reset() {
        synchronized (msCalls) {
            msCalls.clear();
            msPendingGSRequests.clear();
        }
        initResult = true;
        needRunInBg = 0;
        downloadAnswer = true;
    }

    /** A copy of the calls so far. */
    public static List<Call> calls() {
        synchronized (msCalls) {
            return new ArrayList<Call>(msCalls);
        }
    }

    /** The calls of that name so far. */
    public static List<Call> calls(String name) {
        List<Call> result = new ArrayList<Call>();
        for (Call call : calls())
            if (call.name.equals(name))
                result.add(call);
        return result;
    }

    private static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (msCalls) {
            msCalls.add(call);
        }
        System.out.println("engine: " + call);
    }

    private static void runInGameThread(Runnable runnable) {
        AMTActivity activity = AMTActivity.get();
        if (activity != null)
            activity.runInGameThread(runnable);
    }

    // The declaration's parameter names are stale: AMTActivity.gameInit passes resPath,
    // resPatchPath, docsDir, publicDocsDir, cacheDir, persistentStorageDir, deviceId,
    // advertisingId, androidDeviceId, "" and density, in that order.
    @Implementation
    protected static boolean init(String resPath, String resPatchPath, String docsDir, String publicDocsDir, String cacheDir,
            String persistentStorageDir, String deviceId, String advertisingId, String androidDeviceId, String unused, float density) {
        record("init", resPath, resPatchPath, docsDir, publicDocsDir, cacheDir, persistentStorageDir, deviceId, advertisingId,
                androidDeviceId, unused, density);
        if (!initResult)
            return false;
        // The engine then loads its resources and reports the progress on the game thread.
        for (int progress = 0; progress <= 10000; progress += 2500) {
            final int value = progress;
            runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onInitialLoadingProgress(value);
                }
            });
        }
        runInGameThread(new Runnable() {
            @Override
            public void run() {
                AMTRoot.onInitialLoadingComplete();
            }
        });
        return true;
    }

    @Implementation protected static void shutdown() { record("shutdown"); }
    @Implementation protected static int multiplayerNeedRunInBg() { record("multiplayerNeedRunInBg"); return needRunInBg; }
    @Implementation protected static void process() { record("process"); }
    @Implementation protected static void onActivate() { record("onActivate"); }
    @Implementation protected static void onDeactivate() { record("onDeactivate"); }
    @Implementation protected static void onEnterBackground() { record("onEnterBackground"); }
    @Implementation protected static void onResumeForeground() { record("onResumeForeground"); }

    @Implementation
    protected static void onInputEvent(float[] x, int xC, float[] y, int yC, int etype) {
        record("onInputEvent", x, xC, y, yC, etype);
    }

    @Implementation
    protected static void onDownloadComplete(String url, long callback, byte[] data, int length) {
        record("onDownloadComplete", url, callback, data, length);
    }

    @Implementation
    protected static boolean onDownloadProgress(String url, long callback, int fullsize, int downloadedsize) {
        record("onDownloadProgress", url, callback, fullsize, downloadedsize);
        return downloadAnswer;
    }

    @Implementation
    protected static boolean onDownloadStreaming(String url, long callback, byte[] data, int length) {
        record("onDownloadStreaming", url, callback, data, length);
        return downloadAnswer;
    }

    @Implementation
    protected static void onRequestDataSizeComplete(String url, long callback, int fullDataSize) {
        record("onRequestDataSizeComplete", url, callback, fullDataSize);
    }

    @Implementation
    protected static void onSendComplete(byte[] data, int length, long callback) {
        record("onSendComplete", data, length, callback);
    }

    @Implementation protected static void onMessageBoxClosed(long callback) { record("onMessageBoxClosed", callback); }

    @Implementation
    protected static void onPurchaseConsumed(String itemName, boolean success, String itemId, long finishCallbackAddress) {
        record("onPurchaseConsumed", itemName, success, itemId, finishCallbackAddress);
    }

    @Implementation
    protected static void onPurchaseFinish(String[] items, int[] states, String[] signedData, byte[][] signatures, long finishCallbackAddress) {
        record("onPurchaseFinish", items, states, signedData, signatures, finishCallbackAddress);
    }

    @Implementation
    protected static void onPurchaseRequestProductInfoFinish(String[] items, String[] titles, String[] localizeds, boolean[] flags,
            long finishCallbackAddress) {
        record("onPurchaseRequestProductInfoFinish", items, titles, localizeds, flags, finishCallbackAddress);
    }

    @Implementation
    protected static void onRegisterPushNotification(boolean success, String error, long finishCallbackAddress) {
        record("onRegisterPushNotification", success, error, finishCallbackAddress);
    }

    @Implementation protected static void onReceivePushNotification(String params) { record("onReceivePushNotification", params); }
    @Implementation protected static void onReceiveLocalNotification(int id) { record("onReceiveLocalNotification", id); }

    @Implementation
    protected static void onTextEntered(String text, long callback, boolean isProgrammatic) {
        record("onTextEntered", text, callback, isProgrammatic);
    }

    @Implementation protected static void onRenderTextComplete(Bitmap bitmap, int w, int h) { record("onRenderTextComplete", bitmap, w, h); }
    @Implementation protected static void onAdPrepared(boolean success, long callback) { record("onAdPrepared", success, callback); }
    @Implementation protected static void onAdReward(int rewardAmount, long callback) { record("onAdReward", rewardAmount, callback); }

    @Implementation
    protected static void onFacebookResult(boolean success, long requestedCallbackAddress, byte[] rawData, int rawDataLen) {
        record("onFacebookResult", success, requestedCallbackAddress, rawData, rawDataLen);
    }

    @Implementation protected static void onBackBtnPressed() { record("onBackBtnPressed"); }
    @Implementation protected static void onSurfaceChanged(int w, int h) { record("onSurfaceChanged", w, h); }

    @Implementation
    protected static void onGameCenterLoggedInStatusChanged(boolean loggedIn, boolean supported, long requestAddress) {
        record("onGameCenterLoggedInStatusChanged", loggedIn, supported, requestAddress);
    }

    @Implementation
    protected static void onGameCenterGetFriendsComplete(String data, long requestAddress) {
        record("onGameCenterGetFriendsComplete", data, requestAddress);
    }

    @Implementation
    protected static void onGameCenterLoadAchievementsComplete(boolean success, String[] ids, String[] titles, String[] details,
            double[] percents, boolean[] isHiddens, boolean[] tries, long requestAddress) {
        record("onGameCenterLoadAchievementsComplete", success, ids, titles, details, percents, isHiddens, tries, requestAddress);
    }

    @Implementation
    protected static void onGameCenterAchievementUpdated(boolean success, String achievementId, long requestAddress) {
        record("onGameCenterAchievementUpdated", success, achievementId, requestAddress);
    }

    @Implementation
    protected static void onGameCenterLoadGameFinished(byte[] data, String key, long requestAddress) {
        record("onGameCenterLoadGameFinished", data, key, requestAddress);
    }

    @Implementation
    protected static void onGameCenterSaveGameFinished(boolean success, String key, long requestAddress) {
        record("onGameCenterSaveGameFinished", success, key, requestAddress);
    }

    /**
     * No game server is here: the answer is computed from the request and comes later on the
     * game thread; a request without host fails.
     */
    @Implementation
    protected static int makeGSRequest(final String host, final String request) {
        record("makeGSRequest", host, request);
        final int id;
        synchronized (msCalls) {
            id = ++msLastGSRequestId;
            msPendingGSRequests.add(id);
        }
        runInGameThread(new Runnable() {
            @Override
            public void run() {
                synchronized (msCalls) {
                    // A request that cancelGSRequest removed before this runs is no longer in the
                    // set, so no onGSRequestFinished is sent for it.
                    if (!msPendingGSRequests.remove(id))
                        return;
                }
                boolean error = host == null || host.isEmpty();
                AMTRoot.onGSRequestFinished(id, error, error ? "no host" : host + ": " + request.length() + " bytes received");
            }
        });
        return id;
    }

    @Implementation
    protected static void cancelGSRequest(int requestId) {
        record("cancelGSRequest", requestId);
        synchronized (msCalls) {
            msPendingGSRequests.remove(requestId);
        }
    }

    @Implementation
    protected static String getAdServiceParams(int serviceType) {
        record("getAdServiceParams", serviceType);
        Properties settings = new Properties();
        try (InputStream in = ShadowAMTRoot.class.getResourceAsStream("/engine_ad_services.properties")) {
            if (in != null)
                settings.load(in);
        } catch (IOException ex) {
            System.out.println("engine: cannot read its ad settings: " + ex);
        }
        return settings.getProperty(String.valueOf(serviceType), "");
    }

    @Implementation
    protected static void onTrackingAttributionDataReceived(String data, long finishCallbackAddress) {
        record("onTrackingAttributionDataReceived", data, finishCallbackAddress);
    }
}
