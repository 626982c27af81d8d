/*
 * Base activity for a native game. onCreate sets up the window and layout, then fills
 * StartTaskQueue with ordered start-up steps: wait for an earlier instance, register and add
 * MainView under the splash, load the native libraries, collect bundle and device IDs, create the
 * purchase, ad, Facebook, game-center and expansion managers, resolve storage paths, and request
 * the advertising ID. onGotAdvertisingId tells MainView the game can start. After that, lifecycle
 * callbacks forward to the managers and, once the splash is gone, post AMTRoot calls onto the game
 * thread through MainView.queueEvent. The static msCurrentActivity marks the live instance, and
 * shutdown runs startDestroy, then AMTRoot.shutdown on the game thread, then finishDestroy on the
 * UI thread.
 */
package com.evriren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.analytics.AMTFirebaseAnalytics;
import com.evriren.analytics.IAnalytics;
import com.evriren.billing.PurchaseCenter;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.expansion.ExpansionPackManager;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.facebook.FacebookManager;
import com.evriren.facebook.FacebookManager_impl_base;
import com.evriren.game_center.GameCenter;
import com.evriren.game_center.GameCenter_impl_base;
import com.bz.simplesdk.adviewdomestic.AdViewDomestic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements OnTouchListener so hideSplash can register this activity on MainView. Implements
 * AdvertisingIdListener so GameCenter.loadAdvertisingId(this) reports back through
 * onGotAdvertisingId.
 */
abstract public class AMTActivity
        extends AppCompatActivity
        implements
        View.OnTouchListener,
        GameCenter.AdvertisingIdListener {

    /**
     * Immutable value holder for an expansion file. The base getExpansionFile and
     * getExpansionPatchFile return null, so only a subclass that overrides them supplies one.
     */
    public static class ExpansionFile {
        public ExpansionFile(boolean isMain, int fileVersion, long fileSize) {
            this.isMain = isMain;
            this.fileVersion = fileVersion;
            this.fileSize = fileSize;
        }

        public final boolean isMain;
        public final int fileVersion;
        public final long fileSize;
    }

    /**
     * One buffered notification. isLocalNotification decides whether processReceivedNotifications
     * reads localNotificationTag or pushNotificationId.
     */
    class ReceivedNotification {
        boolean isLocalNotification = false;
        int localNotificationTag = 0;
        String pushNotificationId = "";
    }

    private static final String TAG = "AMTActivity";
    /**
     * Shared by all instances. It is set in startAndShowSplash and cleared in finishDestroy only
     * when it still points at that instance. A newer instance polls it in
     * waitForPrevInstanceCompletesShutdown, and the static isDebug, isHomeBuild and log read their
     * flags through it.
     */
    private static AMTActivity msCurrentActivity;

    MainView mMainView;
    AMTRoot mRoot;
    PurchaseCenter mPurchaseCenter;
    /**
     * Set to true only on the UI thread in onInitialLoadingComplete. While it is false,
     * isSplashVisible returns true and the lifecycle callbacks skip every AMTRoot call.
     */
    boolean mInitialLoadingComplete = false;
    /**
     * Background update timers. createBgTimers starts them while paused, and removeBgTimers
     * cancels them and sets both fields back to null.
     */
    Timer mBGUpdateTimer = null;
    Timer mBGUpdateCancelTimer = null;
    boolean mIsStarted = false;
    boolean mIsActivated = false;
    /**
     * Set once by startDestroy and never reset, so a second startDestroy call on the same instance
     * does nothing.
     */
    boolean mIsDestroying = false;
    /**
     * True while the game-thread shutdown posted by startDestroy is still pending. A newer
     * instance that has waited 10 s forces the shutdown only while this is still true.
     */
    boolean mIsWaitingForAMTRootShutdown = false;

    /**
     * Start-up values filled in stages. obtainAppInfo sets the three IDs, prepareForGameInit sets
     * the paths, and gameInit passes them all to AMTRoot.init. An empty string means the value
     * could not be obtained.
     */
    class AppParams {
        String bundleId = "";
        String deviceId = "";
        String androidDeviceId = "";
        String resPath = "";
        String resPatchPath = "";
        String docsDir = "";
        String publicDocsDir = "";
        String cacheDir = "";
        String persistentStorageDir = "";
    }

    AppParams mAppParams = new AppParams();
    AdCenter mAdCenter = null;

    FacebookManager mFBManager = null;
    GameCenter mGameCenter = null;
    ProgressDialog mWaitDialog = null;
    ExpansionPackManager mExpansionManager;
    boolean mIsApplicationInImmersiveMode = false;
    /**
     * Stays null until onGotAdvertisingId, which stores "" in place of null. gameInit later passes
     * it to AMTRoot.init.
     */
    String mAdvertisingId = null;
    private static final String SPLASH_SCREEN_TAG = "AMTSplashScreen";

    public abstract Class<?> getAppClass();
    public abstract boolean getDebug();
    /**
     * Used only by isHomeBuild, where a debug build also counts as a home build.
     */
    public boolean getHomeBuild() { return false; }
    public abstract Class<?> getRClass();
    /**
     * Called from loadNativeCore. An UnsatisfiedLinkError or IOException thrown here becomes an
     * error dialog that finishes the activity.
     */
    public abstract void loadSharedLibraries() throws IOException;
    public abstract IAnalytics getAnalyticsImpl();
    AMTFirebaseAnalytics mAMTFirebaseAnalytics = null;
    public abstract PurchaseCenter_impl_base getPurchaseObserverImpl();
    public abstract FacebookManager_impl_base getFacebookManagerImpl();
    public abstract GameCenter_impl_base getGameCenterImpl();
    public abstract IAdServicesFactory getAdServicesFactory();
    public ExpansionFile getExpansionFile() { return null; }
    public ExpansionFile getExpansionPatchFile() { return null; }
    public abstract ExpansionPackManager_impl_base getExpansionManagerImpl();
    public boolean isNeedValidateExpansionFilesOnStartApp() { return true; }
    public abstract String getAppPublicKey();

    public boolean isLandscapeOrientation() { return true; }

    public abstract String getGCMSenderID();

    /**
     * Filled in createStartTasksQueue and started in onCreate. It is cleared when the native core
     * fails to load, when AMTRoot.init fails, and in startDestroy, so no later start task runs
     * after any of these.
     */
    StartTaskQueue mStartTasksQueue = new StartTaskQueue();

    /**
     * Tries System.loadLibrary first. On UnsatisfiedLinkError it extracts lib<name>.so from the
     * APK entry lib/<Build.CPU_ABI>/ into the files directory and loads it by full path. For
     * example, "game" on an arm64-v8a device reads lib/arm64-v8a/libgame.so and loads
     * <filesDir>/libgame.so.
     */
    public void loadSharedLibrary(String libraryName) throws IOException {
        try {
            System.loadLibrary(libraryName);
        } catch (java.lang.UnsatisfiedLinkError unsatisfiedLinkError) {
            Context context = getApplicationContext();
            ApplicationInfo appInfo = context.getApplicationInfo();
            String lib_name = "lib" + libraryName + ".so";
            String app_root = context.getFilesDir().toString();
            try {
                String out_path = app_root + File.separator + lib_name;
                File file = new File(out_path);
                // Any file already at the target path is removed before the entry is extracted
                // again.
                file.delete();
                UnzipUtil.extractFile(
                        appInfo.sourceDir,
                        "lib/" + Build.CPU_ABI + "/" + lib_name,
                        app_root);
                System.load(out_path);
            } catch (IOException ioException) {
                // Second attempt, using the external cache directory. If there is no such
                // directory, or this attempt also throws IOException, the exception goes to the
                // caller, which loadNativeCore reports as a free-space error.
                File cacheDir = context.getExternalCacheDir();
                if (cacheDir == null)
                    throw ioException;
                app_root = cacheDir.toString();
                String out_path = app_root + File.separator + lib_name;
                File file = new File(out_path);
                file.delete();
                UnzipUtil.extractFile(
                        appInfo.sourceDir,
                        "lib/" + Build.CPU_ABI + "/" + lib_name,
                        app_root);
                System.load(out_path);
            }
        }
    }

    /**
     * Buffers notifications that arrive before mRoot exists. processReceivedNotifications empties
     * it once gameInit has created the root.
     */
    ArrayList<ReceivedNotification> mReceivedNotifications = new ArrayList<ReceivedNotification>();

    /**
     * Posts to the UI thread, so start tasks and callbacks can call it from any thread. The dialog
     * cannot be cancelled, so pressing OK, which finishes the activity, is the only way out.
     */
    void showErrorAndQuit(final String message)
    {
        final AMTActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Error");
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                });
                builder.show();

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AdViewDomestic.run(this);
        Log.i(TAG, "Activity created");
        notifyAboutFullyDrawn();
        // Window features must be requested before setContentView adds content. setupUIParams also
        // sets its window flags before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setupUIParams();

        // The layout is resolved by name through reflection on the subclass R class. It must
        // provide mainLayout, and may provide loadingBar and loadingText for the splash.
        setContentView(getRValue("layout.main_view"));

        createStartTasksQueue();
        // Starts the tasks queued just above in the order they were added. Tasks that use
        // findViewById rely on the content view being set first.
        mStartTasksQueue.run(50);
    }

    protected void notifyAboutFullyDrawn()
    {
        // Any exception is swallowed, so a failure here never stops onCreate. reportFullyDrawn is
        // only called on API 19 and up.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                reportFullyDrawn();
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * The order matters. loadNativeCore clears the queue on failure, so nothing after it runs.
     * prepareForGameInit needs bundleId from obtainAppInfo and the expansion manager.
     * onCreateFinish needs mGameCenter. AdCenter inserts its own tasks between purchases and
     * Facebook.
     */
    protected void createStartTasksQueue() {
        // Only queued when an earlier instance is still registered. The new instance waits for it
        // before it registers itself in startAndShowSplash.
        if (msCurrentActivity != null) {
            mStartTasksQueue.addAsync(new Runnable() {
                @Override
                public void run() {
                    waitForPrevInstanceCompletesShutdown();
                }
            }, 100);
        }

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                startAndShowSplash();
            }
        });

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                // loadNativeCore has already shown its dialog when it returns false. Clearing the
                // queue drops every later task, so no managers are created and onCreateFinish
                // never runs.
                if(!loadNativeCore())
                    mStartTasksQueue.clear();
            }
        });

        mStartTasksQueue.addAsync( new Runnable() {
            @Override
            public void run() {
                obtainAppInfo();
            }
        });

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                // The task passes continueRun to PurchaseCenter as its callback, so the queue
                // resumes only when PurchaseCenter calls it.
                mPurchaseCenter = new PurchaseCenter(new Runnable() {
                    @Override
                    public void run() {
                        mStartTasksQueue.continueRun();
                    }
                });
            }
        }, 30, false);

        // Created directly, not inside a task, so mAdCenter is non-null from onCreate on and
        // fillStartTaskQueue can add its tasks at exactly this point in the order.
        mAdCenter = new AdCenter();
        mAdCenter.fillStartTaskQueue(this, mStartTasksQueue);

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                mFBManager = new FacebookManager();
            }
        });

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                mGameCenter = new GameCenter();
            }
        });

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                // Resumes the queue the same way as PurchaseCenter. It must come before
                // prepareForGameInit, which reads expansion file paths from this manager.
                mExpansionManager = new ExpansionPackManager(new Runnable() {
                    @Override
                    public void run() {
                        mStartTasksQueue.continueRun();
                    }
                });
            }
        }, 30, false);

        mStartTasksQueue.addAsync(new Runnable() {
            @Override
            public void run() {
                prepareForGameInit();
            }
        });

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                onCreateFinish();
            }
        });
    }

    public void startAndShowSplash() {
        // From here on, get() returns this instance and isDebug and log use its debug flag. Any
        // logFirebaseEvent call before the next line is a no-op, because the analytics field is
        // still null.
        msCurrentActivity = this;

        mAMTFirebaseAnalytics = new AMTFirebaseAnalytics();
        mAMTFirebaseAnalytics.init();
        logFirebaseEvent("start_game", "platform_init", "on_create", "");

        // Put MainView at the bottom of the main layout, under the splash
        final RelativeLayout mainLayout = (RelativeLayout)findViewById(getRValue("id.mainLayout"));
        final MainView mainView = new MainView(this);
        // MainView reuses the layout's own LayoutParams.
        mainLayout.addView(mainView, 0 , mainLayout.getLayoutParams());
        mMainView = mainView;
    }

    /**
     * && binds tighter than ||, so a generic brand together with a generic device counts as one
     * condition. Any single other match is enough on its own.
     */
    protected static boolean isEmulator() {
        if(Build.FINGERPRINT.toLowerCase().startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().startsWith("unknown")
                || Build.MODEL.toLowerCase().contains("google_sdk")
                || Build.MODEL.toLowerCase().contains("emulator")
                || Build.MODEL.toLowerCase().contains("android sdk built for x86")
                || Build.MANUFACTURER.toLowerCase().contains("genymotion")
                || Build.BRAND.toLowerCase().startsWith("generic")
                && Build.DEVICE.toLowerCase().startsWith("generic")
                || "google_sdk".equals(Build.PRODUCT.toLowerCase()))
            return true; // either real emulator, or Genymotion emulator

        return false;
    }

    /**
     * Rejects SM-G955 models whose SDK is below 21 or whose release string contains "4.4" (for
     * example "4.4.2"), and any model containing remix_x86. Each rejection shows the quit dialog
     * and returns false. An exception during the checks is logged, and the device is then treated
     * as compatible.
     */
    protected boolean isDeviceCompatible() {
        try {
            if (Build.MODEL.toUpperCase().contains("SM-G955")) {
                boolean needShowError = false;
                if (Build.VERSION.SDK_INT < 21) {
                    needShowError = true;
                } else if (Build.VERSION.RELEASE.contains("4.4")) { // little hack for Galaxy S8 Plus with 4.4.2, we consider it as not supported version
                    needShowError = true;
                }

                if (needShowError) {
                    showErrorAndQuit("Sorry, your Android OS version is outdated, please upgrade to 7.0 or above.");
                    return false;
                }
            }
            if(Build.MODEL.toLowerCase().contains("remix_x86")) {
                showErrorAndQuit("Sorry, your device type is not supported.");
                return false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Turns load errors into user messages. UnsatisfiedLinkError means a damaged install, and
     * IOException comes from extracting a library to disk. Either way it logs a failure event and
     * returns false, which makes the caller clear the start queue.
     */
    protected boolean loadNativeCore() {
        if( !isDeviceCompatible() )
            return false;

        boolean result = false;
        try {
            loadSharedLibraries();
            result = true;
        } catch (java.lang.UnsatisfiedLinkError unsatisfiedLinkError) {
            showErrorAndQuit("Application is damaged, please reinstall!");
        } catch (IOException ioException) {
            showErrorAndQuit("Application could not write to file, check free space.");
        }

        if(result)
            logFirebaseEvent("start_game", "platform_init", "on_create_finish", "");
        else
            logFirebaseEvent("start_game", "platform_init", "fail_to_load_native_code", "");

        return result;
    }

    /**
     * Polls every 50 ms until the earlier instance clears msCurrentActivity. It stops early if
     * this instance starts being destroyed. After 10 s it either throws or forces the earlier
     * instance down.
     */
    protected void waitForPrevInstanceCompletesShutdown() {
        long start_time_ms = System.currentTimeMillis();
        for(;;)
        {
            if(msCurrentActivity == null)
                break;
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
                log(TAG, "Thread sleep exception: " + ex.getLocalizedMessage());
            }

            long sleep_time_ms = System.currentTimeMillis() - start_time_ms;
            // After about 200 polls of 50 ms: if the earlier instance is not destroying, it is
            // still live, so this throws. If it is destroying but no game-thread shutdown is
            // pending, its shutdown failed, so this also throws. Otherwise it runs the native
            // shutdown and finishDestroy on that instance.
            if(sleep_time_ms >= 10000 && msCurrentActivity != null) {
                if (!msCurrentActivity.isDestroying())
                    throw new RuntimeException("Attempt to start another instance without shutdown prev instance!");
                else if(!msCurrentActivity.mIsWaitingForAMTRootShutdown)
                    throw new RuntimeException("Attempt to start another instance with failed shutdown prev instance!");
                else {
                    log(TAG, "Wait for destroying previous activty is too long, force to destroy it...");
                    AMTRoot.shutdown();
                    msCurrentActivity.finishDestroy();
                    break;
                }
            }

            // If this new instance is itself being destroyed, it stops waiting. startDestroy has
            // already cleared the remaining start tasks.
            if(isDestroying())
                break;
        }
    }

    protected void obtainAppInfo() {
        // Goes through get(), so nothing is collected if no instance is registered or the
        // registered one is finishing. startAndShowSplash runs earlier in the queue and registers
        // this instance.
        AMTActivity activity = AMTActivity.get();
        if(activity != null) {
            activity.obtainBundleID();
            activity.obtainDeviceID();
            activity.obtainAndroidDeviceID();
        }
    }

    /**
     * Resolves every path for AMTRoot.init. resPath comes from the expansion manager, or from the
     * APK itself when that path is empty. persistentStorageDir defaults to the internal files
     * directory and moves to external storage only when the app is installed there, the storage is
     * mounted, and the directory reports free space.
     */
    protected void prepareForGameInit()
    {
        if(AMTActivity.get() == null)
            return;

        Context context = getApplicationContext();
        boolean installed_on_external_storage = false;
        ApplicationInfo ai = null;
        try {
            PackageManager m = context.getPackageManager();
            // Looks up the package by the bundleId set in obtainAppInfo. If the lookup throws
            // NameNotFoundException, ai stays null, the app counts as internally installed, and
            // the APK fallback for resPath is skipped.
            ai = m.getApplicationInfo(getAppParams().bundleId, 0);

            if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                installed_on_external_storage = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed_on_external_storage = false;
        }

        // The true/false argument selects which of the expansion manager's two paths is read into
        // resPath and into resPatchPath.
        mAppParams.resPath = mExpansionManager.getExpansionFilePath(true);
        mAppParams.resPatchPath = mExpansionManager.getExpansionFilePath(false);

        // External storage is used only when the app is installed there and the storage is mounted
        boolean use_external_storage = installed_on_external_storage
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // With no main expansion file, resources are read from the APK at
        // ApplicationInfo.sourceDir.
        if(mAppParams.resPath.isEmpty() && ai != null) {
            mAppParams.resPath = ai.sourceDir;
        }

        // If this throws, docsDir stays "", and so does persistentStorageDir unless external
        // storage replaces it below.
        try {
            File files_dir = context.getFilesDir();
            mAppParams.docsDir = files_dir.getAbsolutePath();
        } catch (Exception ex) {

        }

        // The result of mkdirs is ignored. isDirectory decides, which also covers a directory that
        // already existed. On failure the path stays "" and only a warning is logged.
        mAppParams.publicDocsDir = "";
        File pub_docs_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        pub_docs_dir.mkdirs();
        if (pub_docs_dir.isDirectory()) {
            mAppParams.publicDocsDir = pub_docs_dir.getAbsolutePath();
        } else {
            Log.w("gameInit", "Could not create public documents directory!");
        }

        try
        {
            File cache_dir = context.getCacheDir();
            mAppParams.cacheDir = cache_dir.getAbsolutePath();
        }
        catch( Exception ex)
        {

        }

        // The internal path is copied first, so persistentStorageDir has a value even when the
        // external checks fail.
        mAppParams.persistentStorageDir = mAppParams.docsDir;
        if(use_external_storage)
        {
            File external_data_dir = context.getExternalFilesDir("storage");
            if (external_data_dir != null) {
                String data_dir_path = external_data_dir.getAbsolutePath();
                if(AMTRoot.getAvailableStorageSpace(data_dir_path) > 0)
                    mAppParams.persistentStorageDir = data_dir_path;
            }
        }

        // Fonts are loaded from the APK assets before the game starts.
        AMTRoot.initFonts(getAssets());
    }

    /**
     * Last start task. It starts an asynchronous advertising ID request, and start-up continues in
     * onGotAdvertisingId.
     */
    public void onCreateFinish()
    {
        logFirebaseEvent("start_game", "platform_init", "get_advertising_id", "");
        mGameCenter.loadAdvertisingId(this);
    }

    void setupUIParams()  {
        // Fullscreen is always set. The immersive settings below apply only where the platform
        // enables translucent decor.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mIsApplicationInImmersiveMode = areTranslucentBarsAvailable();
        if(mIsApplicationInImmersiveMode) {
            final Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // HIDE_NAVIGATION hides the navigation bar, and IMMERSIVE_STICKY makes bars revealed
            // by a swipe hide again. SOFT_INPUT_ADJUST_PAN pans the window, rather than resizing
            // it, when the keyboard opens.
            int uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.getDecorView().setSystemUiVisibility(uiVisibility);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            View decorView = window.getDecorView();
            // Any change in system UI visibility, and any focus change on the decor view,
            // reapplies the bar flags.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    restoreTransparentBars();
                }
            });
            decorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    restoreTransparentBars();
                }
            });
        }
    }

    /**
     * Reads the framework bool resource config_enableTranslucentDecor by name. An identifier of 0
     * means the resource does not exist, and that case, like any exception, returns false.
     */
    public boolean areTranslucentBarsAvailable() {
        Context context = getApplicationContext();
        try {
            int id = context.getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
            if (id == 0) {
                return false;
            } else {
                return context.getResources().getBoolean(id);
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Does nothing unless immersive mode was enabled in setupUIParams. The flags are set first
     * without and then with IMMERSIVE_STICKY, so the final call always differs from the value set
     * just before it. A failure is logged and otherwise ignored.
     */
    public void restoreTransparentBars() {
        if(mIsApplicationInImmersiveMode) {
            try {
                Window window = getWindow();
                int uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                window.getDecorView().setSystemUiVisibility(uiVisibility);
                uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                window.getDecorView().setSystemUiVisibility(uiVisibility);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
            catch (Exception exception) {
                log(TAG, "Exception was thrown while get setSystemUiVisibility: " + exception.getLocalizedMessage());
            }
        }
    }

    /**
     * Reapplies the bars now and again 500 ms later. The Handler posts to the looper of the
     * calling thread; the callers shown here run on the UI thread.
     */
    public void restoreTranslucentBarsDelayed() {
        if(mIsApplicationInImmersiveMode) {
            restoreTransparentBars();
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreTransparentBars();
                }
            }, 500);
        }
    }

    /**
     * Back and volume keys trigger the re-hide of the system bars. The key is still passed on to
     * super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (
                keyCode == KeyEvent.KEYCODE_BACK  ||
                        keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                        keyCode == KeyEvent.KEYCODE_VOLUME_UP )
            restoreTranslucentBarsDelayed();
        return super.onKeyDown(keyCode,event);
    }

    /**
     * On regaining focus it also sets LAYOUT_FULLSCREEN and FULLSCREEN, which
     * restoreTransparentBars does not include.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && mIsApplicationInImmersiveMode) {
            int uiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
        }
    }

    @Override
    public void onGotAdvertisingId(String advertisingId) {
        if(isDestroying())
            return;

        if(advertisingId == null)
            advertisingId = "";

        mAdvertisingId = advertisingId;
        if(mAdCenter != null)
            mAdCenter.setAdvertisingId(advertisingId);

        setFirebaseParam("advertising_id", mAdvertisingId);
        logFirebaseEvent("start_game", "platform_init", "on_got_advertising_id", "");

        if(mMainView != null)
            mMainView.onGameReadyToStart();
    }

    /**
     * Runs at most once per instance, and only while some instance is registered. It clears
     * pending start tasks and background timers, then posts the native shutdown to the game
     * thread. finishDestroy follows on the UI thread, or at once if nothing could be posted.
     */
    void startDestroy() {
        log(TAG, "destroyImpl");
        if(msCurrentActivity != null && !mIsDestroying) {
            mIsDestroying = true;
            mStartTasksQueue.clear();
            removeBgTimers();

            // Shut down the native core on the game thread, then finish destroying on the UI thread
            mIsWaitingForAMTRootShutdown = runInGameThreadImpl(new Runnable() {
                @Override
                public void run() {
                    if(mRoot != null)
                        AMTRoot.shutdown();
                    mIsWaitingForAMTRootShutdown = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishDestroy();
                        }
                    });
                }
            });

            // With no MainView there is no game thread to wait for, so cleanup happens
            // immediately.
            if(!mIsWaitingForAMTRootShutdown)
                finishDestroy();
        }
    }

    /**
     * A second call, for example from a newer instance forcing this one down and then from the
     * posted game-thread runnable, returns at once when msCurrentActivity is already null, or finds
     * the managers already released. Only this instance's own registration is cleared.
     */
    void finishDestroy() {
        if(msCurrentActivity == null)
            return;

        if(mPurchaseCenter != null)
            mPurchaseCenter.destroy();
        mPurchaseCenter = null;

        if(mAdCenter != null)
            mAdCenter.onDestroy();
        mAdCenter = null;

        mAMTFirebaseAnalytics = null;
        mFBManager = null;

        if(mGameCenter != null)
            mGameCenter.onDestroy(this);
        mGameCenter = null;

        if(mRoot != null)
            mRoot.onDestroy(this);
        mRoot = null;

        if(mExpansionManager != null)
            mExpansionManager.onDestroy();
        mExpansionManager = null;

        if(msCurrentActivity == this)
            msCurrentActivity = null;
        Log.i(TAG, "Activity destroyed");
    }

    @Override
    protected void onDestroy() {
        log(TAG, "OnDestroy");
        // onPause may already have called startDestroy when finishing. The mIsDestroying guard
        // makes this second call a no-op.
        startDestroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Builds AMTRoot from the collected AppParams and the screen density. If AMTRoot.init fails,
     * it clears the start queue and finishes. Otherwise it delivers any notification carried by
     * the launch intent, empties the buffer and activates the native side.
     */
    public void gameInit()
    {
        AppParams pubParams = getAppParams();
        if(isDebug())
        {
            log(TAG, "Device Id is " + pubParams.deviceId);
            log(TAG, "Android device Id is " + pubParams.androidDeviceId);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // mRoot must be set before the notification handling below, because
        // processReceivedNotifications and runInGameThread both do nothing while mRoot is null.
        mRoot = new AMTRoot(this);
        if(!AMTRoot.init(
                mAppParams.resPath,
                mAppParams.resPatchPath,
                mAppParams.docsDir,
                mAppParams.publicDocsDir,
                mAppParams.cacheDir,
                mAppParams.persistentStorageDir,
                pubParams.deviceId,
                mAdvertisingId,
                pubParams.androidDeviceId,
                "",
                dm.density)) {
            mStartTasksQueue.clear();
            finish();
            return;
        }

        Intent startActivityIntent = getIntent();
        // The launch intent is read here, not in onCreate, so its notifications reach a root that
        // now exists. The local tag is handled before the push ID.
        if(startActivityIntent.hasExtra("localNotificationTag")) {
            final int notificationTag = startActivityIntent.getExtras().getInt("localNotificationTag");
            onLocalNotificationReceived(notificationTag);
        }

        if(startActivityIntent.hasExtra("remoteNotificationPushId")) {
            final String pushNotificationId = startActivityIntent.getExtras().getString("remoteNotificationPushId");
            onPushNotificationReceived(pushNotificationId);
        }

        // Delivers notifications buffered before mRoot existed, for example ones that came through
        // onNewIntent during start-up.
        processReceivedNotifications();
        AMTRoot.onActivate();
    }


    public final AppParams getAppParams()
    {
        return mAppParams;
    }

    protected void obtainBundleID()
    {
        try {
            mAppParams.bundleId = getApplicationContext().getPackageName();
        }
        catch (Exception e) {
            e.printStackTrace();
            log(TAG, "Fail to obtain App Bundle ID, exception is " + e.toString());
        }
    }

    /**
     * Keeps a random UUID in private preferences, so the ID stays the same across launches until
     * the app data is cleared. commit writes synchronously before the ID is used. If an exception
     * occurs, deviceId stays "".
     */
    protected void obtainDeviceID()
    {
        try
        {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("AMT_PREFS", Context.MODE_PRIVATE);
            String name = "amt_device_udid_new";
            String deviceId = prefs.getString(name, "");
            if(deviceId.isEmpty())
            {
                // Generate a random Device Id once and keep it in preferences
                deviceId = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(name, deviceId);
                editor.commit();

                if(isDebug())
                    log(TAG, "--- --- --- create Device Id: " + deviceId);
            }
            else
            {
                if(isDebug())
                    log(TAG, "--- --- --- load Device Id: " + deviceId);
            }

            mAppParams.deviceId = deviceId;
        }
        catch (Exception e)
        {
            log(TAG, "Fail to obtain Device Id, exception is " + e.getLocalizedMessage());
        }
    }

    protected void obtainAndroidDeviceID()
    {
        try {
            // Reads Settings.Secure.ANDROID_ID. An exception is logged and leaves the field "".
            String androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            mAppParams.androidDeviceId = androidDeviceId;
        }
        catch( Exception ex)
        {
            log(TAG, "Fail to obtain Android Device Id, exception is " + ex.getLocalizedMessage());
        }
    }

    @Override
    public boolean onTouch(View view, final MotionEvent event) {
        if(isDestroying())
            return false;

        if(mMainView != null && mMainView.dumpEvent(event))
            return true;

        return false;
    }

    @Override
    public void onBackPressed()
    {
        if( !isSplashVisible() ) {
            runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onBackBtnPressed();
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PurchaseCenter.DIALOG_BILLING_NOT_SUPPORTED_ID:
                return PurchaseCenter.createDialog(getRValue("string.billing_not_supported_title"),
                        getRValue("string.billing_not_supported_message"));
            case PurchaseCenter.DIALOG_CANNOT_CONNECT_ID:
                return PurchaseCenter.createDialog(getRValue("string.cannot_connect_title"),
                        getRValue("string.cannot_connect_message"));
        }
        return super.onCreateDialog(id);
    }


    /**
     * May be called from any thread. The flag and the splash removal both happen on the UI thread,
     * so the lifecycle callbacks, which also run there, see them change together.
     */
    public void onInitialLoadingComplete()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInitialLoadingComplete = true;
                hideSplash();
            }
        });
    }

    /**
     * progress is divided by 100 with integer division, so 4550 shows the loading_text string
     * followed by " 45%". If no loadingText view exists, nothing changes.
     */
    public void onInitialLoadingProgress(final int progress)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView loading_text = (TextView) findViewById(getRValue("id.loadingText"));
                if (loading_text != null) {
                    int rid = AMTActivity.this.getRValue("string.loading_text");
                    String base_text = AMTActivity.this.getString(rid);
                    if (base_text == null)
                        base_text = "Loading";

                    base_text = base_text + " " + (progress / 100) + "%";
                    loading_text.setText(base_text);
                }
            }
        });
    }
    /**
     * Removes the splash view, found by its tag, and the loading bar and text, leaving MainView
     * alone in the layout. Only then does it attach the touch listener, so touches reach the game
     * only after loading. mainLayout and mMainView must already exist.
     */
    public void hideSplash() {
        final RelativeLayout mainLayout = (RelativeLayout)findViewById(getRValue("id.mainLayout"));

        View splash = mainLayout.findViewWithTag(SPLASH_SCREEN_TAG);
        if( splash != null)
            mainLayout.removeView(splash);

        ProgressBar progress_bar = (ProgressBar) findViewById(getRValue("id.loadingBar"));
        if( progress_bar != null)
            mainLayout.removeView(progress_bar);

        TextView text_progress = (TextView) findViewById(getRValue("id.loadingText"));
        if( text_progress != null)
            mainLayout.removeView(text_progress);

        mMainView.setOnTouchListener(this);
    }

    /**
     * Returns null when no instance is registered or the registered one is finishing. Callers must
     * check for null.
     */
    public static AMTActivity get() {
        if (msCurrentActivity != null && !msCurrentActivity.isDestroying())
            return msCurrentActivity;

        return null;
    }


    /**
     * Refuses work until gameInit has created mRoot and after destroying has begun. Returns
     * whether the runnable was queued on MainView.
     */
    public boolean runInGameThread(Runnable runnable) {
        if(mRoot != null && !isDestroying()) {
            return runInGameThreadImpl(runnable);
        }
        return false;
    }

    private boolean runInGameThreadImpl(Runnable runnable) {
        if (mMainView != null)
            mMainView.queueEvent(runnable);
        else
            return false;
        return true;
    }

    protected boolean isSplashVisible() {
        return !mInitialLoadingComplete;
    }

    /**
     * Notifications from an intent delivered to the running activity are buffered and delivered at
     * once when mRoot exists. Here the push ID is handled before the local tag.
     */
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if(intent.hasExtra("remoteNotificationPushId")) {
            final String pushNotificationId = intent.getExtras().getString("remoteNotificationPushId");
            onPushNotificationReceived(pushNotificationId);
        }

        if(intent.hasExtra("localNotificationTag")) {
            final int notificationTag = intent.getExtras().getInt("localNotificationTag");
            onLocalNotificationReceived(notificationTag);
        }
    }

    @Override
    protected void onResume() {
        log(TAG, "OnResume");

        mIsActivated = true;
        if(mMainView != null) {
            mMainView.setRenderMode( MainView.RENDERMODE_CONTINUOUSLY );
            mMainView.setFramesToSkip(10);
        } //end if

        super.onResume();

        //notify analytics
        if(mAMTFirebaseAnalytics != null)
            mAMTFirebaseAnalytics.onResume();

        if(mPurchaseCenter != null)
            mPurchaseCenter.onResume();

        if(mFBManager != null)
            mFBManager.onResume();

        if(mGameCenter != null)
            mGameCenter.onResume();

        if (mAdCenter != null)
            mAdCenter.onResume();

        if( !isSplashVisible() )
        {
            runInGameThread(new Runnable() {
                @Override
                public void run() {
                    removeBgTimers();
                    AMTRoot.onActivate();
                }
            });

            restoreTranslucentBarsDelayed();
        }
    }

    @Override
    protected void onPause() {

        log(TAG, "OnPause");
        mIsActivated = false;

        super.onPause();

        if(mMainView != null) {
            mMainView.setRenderMode(MainView.RENDERMODE_WHEN_DIRTY);
        }

        if(mAMTFirebaseAnalytics != null)
            mAMTFirebaseAnalytics.onPause();

        if(mGameCenter != null)
            mGameCenter.onPause();

        if (mAdCenter != null)
            mAdCenter.onPause();

        if(mFBManager != null) {
            mFBManager.onPause();
        }

        if(isFinishing()) {
            startDestroy();
        }
        else if( !isSplashVisible() )
        {
            runInGameThread(new Runnable() {
                @Override
                public void run() {
                    int bg_time_to_run = AMTRoot.multiplayerNeedRunInBg();
                    if(bg_time_to_run > 0)
                        createBgTimers(bg_time_to_run * 1000, 50);

                    AMTRoot.onDeactivate();
                }
            });
        }
    }

    /**
     * Replaces any running timers. The cancel timer fires once after time_to_run_ms and removes
     * both timers. The update timer posts AMTRoot.process to the game thread every
     * frame_duration_ms, so 30000 ms with 50 ms ticks gives up to about 600 updates.
     */
    protected void createBgTimers(long time_to_run_ms, long frame_duration_ms) {
        removeBgTimers();

        if(mBGUpdateCancelTimer == null) {
            try {
                mBGUpdateCancelTimer = new Timer();
                mBGUpdateCancelTimer.schedule(new TimerTask() {
                                                  @Override
                                                  public void run() {
                                                      removeBgTimers();
                                                  }
                                              },
                        time_to_run_ms);
            } catch (Exception ex) {
                log(TAG, "Exception while scheduling mBGUpdateCancelTimer: " + ex.getLocalizedMessage());
            }
        }

        if(mBGUpdateTimer == null) {
            try {
                mBGUpdateTimer = new Timer();
                mBGUpdateTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                runInGameThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Checked again on the game thread: a tick queued
                                                        // before the timers were removed, the root
                                                        // destroyed, or the activity resumed does no
                                                        // processing.
                                                        if (mBGUpdateTimer != null && mRoot != null && !mIsActivated)
                                                            AMTRoot.process();
                                                    }
                                                });
                                            }
                                        }, frame_duration_ms,
                        frame_duration_ms);
            } catch (Exception ex) {
                log(TAG, "Exception while scheduling mBGUpdateTimer: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Cancels and purges each timer and always sets its field to null, even when cancelling
     * throws. A tick already queued on the game thread then sees the null field and skips
     * processing.
     */
    protected void removeBgTimers() {
        if(mBGUpdateTimer != null) {
            try {
                mBGUpdateTimer.cancel();
                mBGUpdateTimer.purge();
            } catch (Exception ex) {
                log(TAG, "Exception while cancelling mBGUpdateTimer: " + ex.getLocalizedMessage());
            }

            mBGUpdateTimer = null;
        }

        if(mBGUpdateCancelTimer != null) {
            try {
                mBGUpdateCancelTimer.cancel();
                mBGUpdateCancelTimer.purge();
            } catch (Exception ex) {
                log(TAG, "Exception while cancelling mBGUpdateCancelTimer: " + ex.getLocalizedMessage());
            }
            mBGUpdateCancelTimer = null;
        }
    }

    @Override
    protected  void onStart() {

        log(TAG, "OnStart");

        mIsStarted = true;

        if(mExpansionManager != null)
            mExpansionManager.onStart();

        super.onStart();

        if(!isSplashVisible()) {
            runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onResumeForeground();
                }
            });
        }

        if(mPurchaseCenter != null)
            mPurchaseCenter.onStart(this);

        if (mAdCenter != null)
            mAdCenter.onAppActivate();

        if(mFBManager != null)
            mFBManager.onStart();

        if(mGameCenter != null)
            mGameCenter.onStart();
    }

    /**
     * Mirrors onStart. The background notice is posted to the game thread before super.onStop, and
     * the ad, Facebook and game-center managers stop after it.
     */
    protected void onStop() {
        log(TAG, "OnStop");

        mIsStarted = false;
        logFirebaseEvent("start_game", "platform_init", "on_stop", "");

        if(mPurchaseCenter != null)
            mPurchaseCenter.onStop();

        if(mExpansionManager != null)
            mExpansionManager.onStop();

        if( !isSplashVisible() )
        {
            runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onEnterBackground();
                }
            });
        }

        super.onStop();

        if(mGameCenter != null)
            mGameCenter.onStop();

        if(mFBManager != null)
            mFBManager.onStop();

        if (mAdCenter != null)
            mAdCenter.onAppDeactivate();
    }

    public boolean isActivated()
    {
        return mIsActivated;
    }

    public boolean isStarted()
    {
        return mIsStarted;
    }

    /**
     * True once startDestroy has run, or as soon as the platform reports the activity finishing,
     * even before startDestroy is called.
     */
    public boolean isDestroying()
    {
        return mIsDestroying || isFinishing();
    }

    /**
     * Every manager receives every result and decides from the request code whether the result is
     * its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(mFBManager != null)
            mFBManager.onActivityResult(requestCode, resultCode, data);

        if(mGameCenter != null)
            mGameCenter.onActivityResult(requestCode, resultCode, data);

        if(mPurchaseCenter != null)
            mPurchaseCenter.onActivityResult(requestCode, resultCode, data);

        if(mAdCenter != null)
            mAdCenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When a MyTextField has focus, the raw touch is turned into the field's parent coordinates.
     * With left 100, screen x 120 and raw x 50, x = 50 + 100 - 120 = 30, which is left of 100, so
     * on ACTION_UP editing ends with false. The event is always dispatched afterwards.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        if( view instanceof MyTextField ) {
            view = getCurrentFocus();
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];

            if (event.getAction() == MotionEvent.ACTION_UP && (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y > view.getBottom()) ) {
                ((MyTextField)view).finishEditing( false );
            }
        }
        return super.dispatchTouchEvent(event);
    }

    PurchaseCenter getPurchaseCenter()
    {
        return mPurchaseCenter;
    }

    AdCenter getAdCenter()
    {
        return mAdCenter;
    }

    /**
     * The flag is inverted: true lets the screen sleep by clearing keep-screen-on on MainView, and
     * false keeps it on.
     */
    public void setSleepModeEnable(boolean flag){
        if(mMainView != null)
            mMainView.setKeepScreenOn(!flag);
    }

    public FacebookManager getFacebookManager() {
        return mFBManager;
    }

    public GameCenter getGameCenter() {
        return mGameCenter;
    }

    /**
     * Shows at most one indeterminate wait dialog; asking to show it again while it is shown does
     * nothing. Hiding dismisses it and clears the field, so a later call can show a new one.
     */
    public void setWaitDialogVisible(boolean visible)
    {
        if(visible)
        {
            if(mWaitDialog == null)
                mWaitDialog = ProgressDialog.show(this, "", "Please wait...", true);
        }
        else
        {
            if(mWaitDialog != null)
            {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
        }
    }

    /**
     * Returns false when no instance is registered, so log() stays silent before
     * startAndShowSplash and after finishDestroy.
     */
    public static boolean isDebug() {
        AMTActivity activity = msCurrentActivity;
        return  activity != null ? activity.getDebug() : false;
    }

    public static boolean isHomeBuild() {
        AMTActivity activity = msCurrentActivity;
        return  activity != null ? (activity.getDebug() || activity.getHomeBuild()) : false;
    }

    /**
     * Returns whether the text was actually written, which happens only in debug builds.
     */
    public static boolean log(String tag, String text) {
        if(AMTActivity.isDebug()) {
            Log.i(tag, text);
            return true;
        }
        return false;
    }

    /**
     * Resolves "type.name" through reflection. "layout.main_view" splits into
     * ["layout","main_view"], finds the nested class whose simple name is layout, and reads its
     * static field main_view. It returns -1 for a null R class, no matching nested class, a
     * missing field or a value that is not an int. A name without a dot also ends in -1, through
     * the general catch.
     */
    public int getRValue(String id) {
        String parsed[] = id.split("\\.");

        Class<?> r_class = getRClass();
        if (r_class == null || parsed.length == 0)
            return -1;

        for (Class class_search : r_class.getDeclaredClasses()) {
            if (class_search.getSimpleName().equals(parsed[0])) {
                try {
                    java.lang.reflect.Field field = class_search.getDeclaredField(parsed[1]);
                    // The field is read statically, with a null receiver, and the Object is
                    // unboxed to int. A value that is not an Integer throws and is caught below.
                    return (int) field.get(null);
                } catch (java.lang.NoSuchFieldException exc) {
                    log(TAG, "Couldn't get field " + parsed[1] + "!!!");
                    return -1;
                } catch (Exception ex) {
                    log(TAG, "Value of field '" + parsed[1] + "' is not an Integer!");
                    return -1;
                }
            }
        }

        return -1;
    }

    /**
     * A no-op until startAndShowSplash creates the analytics object and after finishDestroy
     * releases it.
     */
    public void logFirebaseEvent(String event_name, String screen_name, String step_name, String details) {
        if(mAMTFirebaseAnalytics != null)
            mAMTFirebaseAnalytics.logFirebaseEvent(event_name, screen_name, step_name, details);
    }

    public void setFirebaseParam(String param_name, String param_value) {
        if(mAMTFirebaseAnalytics != null)
            mAMTFirebaseAnalytics.setFirebaseParam(param_name, param_value);
    }

    /**
     * The notification is buffered first, so one that arrives before gameInit creates mRoot is not
     * lost, then delivery is attempted at once.
     */
    public void onLocalNotificationReceived(int localNotificationTag){
        ReceivedNotification not = new ReceivedNotification();
        not.isLocalNotification = true;
        not.localNotificationTag = localNotificationTag;
        mReceivedNotifications.add(not);

        processReceivedNotifications();
    }

    public void onPushNotificationReceived(String pushNotificationId) {
        ReceivedNotification not = new ReceivedNotification();
        not.isLocalNotification = false;
        not.pushNotificationId = pushNotificationId;
        mReceivedNotifications.add(not);

        processReceivedNotifications();
    }

    /**
     * Only runs when the root exists and the activity is not destroying. Each buffered entry
     * becomes its own game-thread runnable, in arrival order, and the buffer is then emptied. The
     * final local rn gives each runnable its own entry.
     */
    private void processReceivedNotifications() {
        if (mRoot != null && !isDestroying()) {
            for (int i = 0; i < mReceivedNotifications.size(); ++i) {
                final ReceivedNotification rn = mReceivedNotifications.get(i);
                if (rn.isLocalNotification) {
                    runInGameThread(new Runnable() {
                        @Override
                        public void run() {
                            AMTRoot.onReceiveLocalNotification(rn.localNotificationTag);
                        }
                    });
                } else {
                    runInGameThread(new Runnable() {
                        @Override
                        public void run() {
                            AMTRoot.onReceivePushNotification(rn.pushNotificationId);
                        }
                    });
                }
            }
            mReceivedNotifications.clear();
        }
    }

    /**
     * Lists the top-level asset names and looks for an entry named data. Any exception is logged
     * and counts as false.
     */
    public boolean hasDataInsideAPK() {
        try {
            //get list of all objects inside assets
            String[] fileList = getAssets().list("");
            //search the list for the data folder
            return Arrays.asList(fileList).contains("data");

        } catch (Exception e) {
            log(TAG, "Fail to check Data folder in APK: " + e.toString());
        }
        return false;
    }

    /**
     * Delegates to MainView, and returns false while destroying or before MainView exists.
     */
    public boolean createSharedGLContext() {
        if(!isDestroying() && mMainView != null)
            return mMainView.createSharedGLContext();
        else
            return false;
    }

    /**
     * Same guard as createSharedGLContext, delegating to MainView.relesaeSharedGLContext.
     */
    public boolean releaseSharedGLContext()
    {
        if(!isDestroying() && mMainView != null)
            return mMainView.relesaeSharedGLContext();
        else
            return false;
    }

    /**
     * These three return false here; a subclass returns true to allow each feature.
     */
    public boolean allowGCSavedGames() {
        return false;
    }
    public boolean allowGCAchievements() {
        return false;
    }
    public boolean allowGCLeaderboards() {
        return false;
    }
}
