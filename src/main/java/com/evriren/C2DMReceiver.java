/*
 * Handles push registration broadcasts, incoming push messages and the app's own
 * notification-dismiss action, and starts C2DM registration and unregistration through static
 * helpers. register stores a native callback address in a static field; handleRegistration later
 * reads and zeroes it and reports success with the token or failure with the error on the game
 * thread. Incoming messages become a system notification only while no started activity exists. On
 * API 21 and above the registration intents are first turned into explicit intents by
 * createExplicitFromImplicitIntent.
 */
package com.evriren;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class C2DMReceiver extends BroadcastReceiver
{
     static private String KEY = "c2dmPref";
    static private String REGISTRATION_KEY = "registrationKey";

    /**
     * Suffix appended to the package name to form the dismiss action; onReceive and the dismiss
     * PendingIntent in handleMessage build the same string, so the two must stay in step.
     */
    private static String DISMISS_NOTIFICATION_ACTION = ".DISMISS_PUSH_NOTIFICATION";

    /**
     * Native callback address of the pending register call, zero when none is waiting; it is
     * cleared before the result is posted, so a later registration broadcast cannot report to the
     * same callback twice.
     */
    private static long msCompleteCallbackAddress;

    public C2DMReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Dispatches on the action: registration results, incoming messages, or the dismiss
        // broadcast built from this package's name; any other action is ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
             handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
             handleMessage(context, intent);
        } else if (intent.getAction().equals(context.getPackageName() + DISMISS_NOTIFICATION_ACTION)) {
            handleNotificationDismissal(context, intent);
        }
    }

    public void handleRegistration(Context context, Intent intent) {
        final String finalToken = intent.getStringExtra("registration_id");
         // An error extra wins over a token: a failed registration is reported even if
         // registration_id is also present.
         if (intent.getStringExtra("error") != null) {
             final String finalError = intent.getStringExtra("error");

             // The known error codes are only logged in debug builds; the error string itself is
             // passed to native code either way.
             if (AMTActivity.isDebug()) {
                 AMTActivity.log("c2dm", "registration failed");

                 if(finalError.equals("SERVICE_NOT_AVAILABLE")){
                     AMTActivity.log("c2dm", "SERVICE_NOT_AVAILABLE");
                 } else if (finalError.equals("ACCOUNT_MISSING")){
                     AMTActivity.log("c2dm", "ACCOUNT_MISSING");
                 } else if (finalError.equals("AUTHENTICATION_FAILED")){
                     AMTActivity.log("c2dm", "AUTHENTICATION_FAILED");
                 } else if (finalError.equals("TOO_MANY_REGISTRATIONS")){
                     AMTActivity.log("c2dm", "TOO_MANY_REGISTRATIONS");
                 } else if (finalError.equals("INVALID_SENDER")){
                     AMTActivity.log("c2dm", "INVALID_SENDER");
                 } else if (finalError.equals("PHONE_REGISTRATION_ERROR")){
                     AMTActivity.log("c2dm", "PHONE_REGISTRATION_ERROR");
                 }
             }

             // Without an activity nothing is posted and the stored address is left untouched.
             AMTActivity activity = AMTActivity.get();
             if (activity != null) {
                 // Copies the address into a local before zeroing the field, because the Runnable
                 // runs later on the game thread.
                 final long completeAddress = msCompleteCallbackAddress;

                 msCompleteCallbackAddress = 0;

                 activity.runInGameThread(new Runnable() {
                     @Override
                     public void run() {
                         AMTRoot.onRegisterPushNotification(false,
                                                            finalError,
                                                            completeAddress);
                     }
                 });
             }
         } else if (intent.getStringExtra("unregistered") != null) {
             // An unregistration result is only logged; no callback is involved.
             AMTActivity.log("c2dm", "unregistered");
         } else if (finalToken != null) {
             AMTActivity.log("c2dm", finalToken);
             AMTActivity activity = AMTActivity.get();
             if (activity != null) {
                 final long completeAddress = msCompleteCallbackAddress;

                 msCompleteCallbackAddress = 0;

                 activity.runInGameThread(new Runnable() {
                     @Override
                     public void run() {
                         // Checks again for the activity when the Runnable actually runs, before
                         // the token is handed to native code.
                         AMTActivity activity = AMTActivity.get();
                         if (activity != null) {
                             AMTRoot.onRegisterPushNotification(true,
                                                                finalToken,
                                                                completeAddress);
                         }
                     }
                 });
             }
         }
    }

    public void handleMessage(Context context, Intent intent) {

        final AMTActivity activity = AMTActivity.get();

        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {

            final String finalAlert = intent.getExtras().getString("alert");
            final String finalPushId = intent.getExtras().getString("push_id");

            // A message needs both alert and push_id; otherwise it is logged and dropped.
            if ((finalAlert != null) && (finalPushId != null)) {
                AMTActivity.log("c2dm", "Remote notification received: '" + finalAlert +
                                "', push id: '" + finalPushId + "'");

                // When a started activity exists nothing is shown here, so a message arriving
                // while the app runs produces no notification.
                if ((activity == null) || (activity.isStarted() == false)) {
                    String packageName = context.getPackageName();
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                          Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    
                    // The push id rides on the launch intent so the activity opened from the
                    // notification can tell which push started it.
                    launchIntent.putExtra("remoteNotificationPushId", finalPushId);

                    // With FLAG_UPDATE_CURRENT and the fixed request code 0, a newer push replaces
                    // the extras of an existing pending intent, so tapping delivers the latest
                    // push id.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;

                    // FLAG_IMMUTABLE is only added on API 23 and above.
                    if (Build.VERSION.SDK_INT >= 23) {
                        flags |= PendingIntent.FLAG_IMMUTABLE;
                    }

                    PendingIntent launchPIntent = PendingIntent.getActivity(context, 0, launchIntent, flags);
                    // The dismiss broadcast is limited to this package with setPackage and carries
                    // the action that onReceive routes to handleNotificationDismissal.
                    PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + DISMISS_NOTIFICATION_ACTION).setPackage(context.getPackageName()), flags);

                    NotificationShower.show(context, launchPIntent, dismissIntent, NotificationManager.IMPORTANCE_HIGH,
                                            NotificationShower.PUSH_NOTIFICATION_ID, finalAlert, "");
                }
            } else {
                AMTActivity.log("c2dm", "Remote notification is invalid< skipping it.");
            }
        }
    }

    public void handleNotificationDismissal(Context context, Intent intent) {

        NotificationShower.onNotificationDismissed();
    }

    /**
     * Resolves the implicit service intent and returns a copy aimed at the first matching service
     * from the com.google.android.gms package; returns null when nothing resolves or no match
     * comes from that package.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() == 0) {
            return null;
        }
        for (int i = 0; i < resolveInfo.size(); i++) {
            ResolveInfo serviceInfo = resolveInfo.get(i);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;

            if (packageName.equals("com.google.android.gms")) {
                ComponentName component = new ComponentName(packageName, className);
                Intent explicitIntent = new Intent(implicitIntent);
                explicitIntent.setComponent(component);
                return explicitIntent;
            }
        }

        return null;
    }

    public static void register(Context context, final long completeCallbackAddress) {
        String SENDER_ID = "sender@games.example";
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            SENDER_ID = activity.getGCMSenderID(); 
        }

        Intent registraionIntent;

        // From API 21 a service intent must be explicit, so an unresolvable request fails at once
        // with an empty error and leaves no address stored.
        if (Build.VERSION.SDK_INT >= 21) {
            registraionIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            registraionIntent = createExplicitFromImplicitIntent(context, registraionIntent);
            if (registraionIntent == null)
            {
                msCompleteCallbackAddress = 0;
                if (activity != null) {
                    activity.runInGameThread(new Runnable() {
                        @Override
                        public void run() {
                            AMTRoot.onRegisterPushNotification(false,
                                                               "",
                                                               completeCallbackAddress);
                        }
                    });
                }
                return;
            }
        } else {
            registraionIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        }

        // The address is stored only once the request is actually going to be sent;
        // handleRegistration consumes it.
        msCompleteCallbackAddress = completeCallbackAddress;

        int flags = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The app extra is a broadcast PendingIntent identifying this app to the registration
        // service; sender carries the sender id.
        registraionIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), flags));
        registraionIntent.putExtra("sender", SENDER_ID);
        context.startService(registraionIntent);
    }

    /**
     * Same intent setup as register, but without a callback: if the service cannot be resolved on
     * API 21 and above it returns silently.
     */
    public static void unregister(Context context) {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        if (Build.VERSION.SDK_INT >= 21) {
            unregIntent = createExplicitFromImplicitIntent(context, unregIntent);
            if (unregIntent == null)
                return;
        }
        unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), flags));
        context.startService(unregIntent);
    }
}
