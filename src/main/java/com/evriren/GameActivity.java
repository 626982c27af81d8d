/*
 * Supplies the engine's platform layer with the concrete services this game uses: analytics,
 * purchases, the social manager, game-center access, ad networks and the native library to load.
 * Each getter that makes a service builds a new instance on every call. The ad factory picks an
 * implementation by type. No expansion-pack manager is supplied.
 */
package com.evriren;

import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.ad_services.impl.AdFacebookImplementation;
import com.evriren.ad_services.impl.AdMobImplementation;
import com.evriren.analytics.Analytics_impl_firebase;
import com.evriren.analytics.IAnalytics;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.billing.PurchaseCenter_impl_google;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.facebook.FacebookManager_impl_analytics;
import com.evriren.facebook.FacebookManager_impl_base;
import com.evriren.game_center.GameCenter_impl_base;
import com.evriren.game_center.GameCenter_impl_google;

import java.io.IOException;

/**
 * The launcher activity: hands the platform layer its implementations and loads the engine.
 */
public class GameActivity extends AMTActivity {

    @Override
    public Class<?> getAppClass() {
        return GameActivity.class;
    }

    @Override
    public boolean getDebug() {
        return false;
    }

    @Override
    public Class<?> getRClass() {
        // The resource class generated for this app's package.
        return R.class;
    }

    @Override
    public void loadSharedLibraries() throws IOException {
        // An IOException from loading is not caught here and reaches the caller, as the signature
        // declares.
        loadSharedLibrary("evriren");
    }

    @Override
    public IAnalytics getAnalyticsImpl() {
        return new Analytics_impl_firebase();
    }

    @Override
    public PurchaseCenter_impl_base getPurchaseObserverImpl() {
        // The two strings are the action and package used to bind the in-app billing service.
        return new PurchaseCenter_impl_google("com.android.vending.billing.InAppBillingService.BIND", "com.android.vending", true);
    }

    @Override
    public FacebookManager_impl_base getFacebookManagerImpl() {
        return new FacebookManager_impl_analytics();
    }

    @Override
    public GameCenter_impl_base getGameCenterImpl() {
        return new GameCenter_impl_google();
    }

    // This game uses every game-center feature the engine calls for, so none is turned off.
    @Override
    public boolean allowGCSavedGames() {
        return true;
    }

    @Override
    public boolean allowGCAchievements() {
        return true;
    }

    @Override
    public boolean allowGCLeaderboards() {
        return true;
    }

    @Override
    public IAdServicesFactory getAdServicesFactory() {
        // Each createAdService call builds a new service, so two requests for the same type give
        // two separate objects.
        return new IAdServicesFactory() {
            @Override
            public IAdService createAdService(AdServiceType type) {
                switch (type) {
                    case asAdMob:
                        return new AdMobImplementation();
                    case asFacebook:
                        return new AdFacebookImplementation();
                    default:
                        // Any type without a case here gets null, so callers must check the result
                        // before use.
                        return null;
                }
            }
        };
    }

    @Override
    public ExpansionPackManager_impl_base getExpansionManagerImpl() {
        // Null means this game has no expansion-pack manager.
        return null;
    }

    @Override
    public String getAppPublicKey() {
        return "";
    }

    @Override
    public String getGCMSenderID() {
        return "sender@games.example";
    }
}
