/*
 * Robolectric tests of rewarded ads reaching the engine through AMTRoot: prepareAd, showAd and
 * hasAd take a service number (the AdServiceType ordinal) and a unit id, and ShadowAMTRoot records
 * the engine's onAdPrepared and onAdReward calls with the callback value given. Services without
 * an implementation answer with a failure, extra requests while one is open get no answer, and
 * AdMob rejects settings whose app id differs from the app's own.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evriren.ad_services.impl.AdMobImplementation;
import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

public class AdTest extends EngineTestBase {

    /** The engine with other AdMob settings than the app's admob_app_id. */
    @Implements(AMTRoot.class)
    public static class ShadowOtherAdMobAppId extends ShadowAMTRoot {
        /**
         * When set, replaces the engine's ad settings for every service; null falls back to
         * ShadowAMTRoot.
         */
        static String params = null;

        @Implementation
        protected static String getAdServiceParams(int serviceType) {
            return params != null ? params : ShadowAMTRoot.getAdServiceParams(serviceType);
        }
    }

    @Before
    public void resetAdState() throws Exception {
        // Clears the rewarded ad MobileAds keeps in a static field, so no ad carries over from an
        // earlier test.
        Field shared = MobileAds.class.getDeclaredField("sRewardedVideoAd");
        shared.setAccessible(true);
        shared.set(null, null);
        AdCenter.setTrackingAttributionData("");
        AdCenter.getTrackingAttributionData(0);
        ShadowOtherAdMobAppId.params = null;
    }

    @Test
    public void rewardedAdsOverAdMobAndAudienceNetworkAndTrackingAttribution() {
        startGame();
        // Service numbers 1 and 3 are AdMob and Facebook; for 3, prepare uses callback 13 and show
        // uses 23, each awaited as that kind's second call.
        int[] services = { 1, 3 };
        for (int i = 0; i < services.length; ++i) {
            int service = services[i];
            onGame(() -> AMTRoot.prepareAd(service, "unit" + service, 10 + service));
            assertArrayEquals(new Object[] { true, 10L + service }, awaitCall("onAdPrepared", i + 1));
            assertTrue(AMTRoot.hasAd(service, "unit" + service) && !AMTRoot.hasAd(service, "other"));
            onGame(() -> AMTRoot.showAd(service, "unit" + service, 20 + service));
            assertArrayEquals(new Object[] { 1, 20L + service }, awaitCall("onAdReward", i + 1));
            assertFalse(AMTRoot.hasAd(service, ""));
        }
        // The reward from service 3 is delivered on a thread whose name starts with GLThread.
        assertTrue(ShadowAMTRoot.calls("onAdReward").get(1).thread.startsWith("GLThread"));

        AdCenter.setTrackingAttributionData("campaign=test");
        onGame(() -> AMTRoot.getTrackingAttribution(30));
        assertArrayEquals(new Object[] { "campaign=test", 30L }, awaitCall("onTrackingAttributionDataReceived", 1));
        assertEquals("", AMTRoot.getTrackingUID());
    }

    @Test
    public void oneCallbackAtATimeAndMissingServices() {
        startGame();
        onGame(() -> {
            AMTRoot.prepareAd(0, "unity", 40);
            AMTRoot.showAd(2, "tapligh", 41);
        });
        // Unity (0) and Tapligh (2) have no implementation, so the prepare fails and the show
        // rewards 0, each with its own callback.
        assertArrayEquals(new Object[] { false, 40L }, awaitCall("onAdPrepared", 1));
        assertArrayEquals(new Object[] { 0, 41L }, awaitCall("onAdReward", 1));
        assertFalse(AMTRoot.hasAd(0, ""));

        onGame(() -> AMTRoot.prepareAd(1, "unit", 42));
        awaitCall("onAdPrepared", 2);
        // AdMob's ad does not make Audience Network's ready, and of two loads only the first answers
        // the open prepare.
        onGame(() -> {
            AMTRoot.prepareAd(1, "unit2", 0);
            AMTRoot.prepareAd(3, "placement", 46);
        });
        awaitCall("onAdPrepared", 3);
        assertTrue(AMTRoot.hasAd(3, "placement"));
        onGame(() -> {
            AMTRoot.showAd(1, "unit", 43);
            AMTRoot.showAd(1, "unit", 44);
            AMTRoot.prepareAd(3, "placement", 45);
        });
        // Of the two shows only 43 is answered; after draining, two rewards (41 and 43) and still
        // three prepares mean show 44 and prepare 45 got no callback.
        assertArrayEquals(new Object[] { 1, 43L }, awaitCall("onAdReward", 2));
        drainGameThread();
        assertEquals(2, ShadowAMTRoot.calls("onAdReward").size());
        assertEquals(3, ShadowAMTRoot.calls("onAdPrepared").size());
    }

    @Test
    @Config(shadows = ShadowOtherAdMobAppId.class)
    public void adMobRefusesAnAppIdOtherThanTheAppsOwn() {
        startGame();
        // AdMob settings whose app id is not the app's own; building the AdMob service must then
        // throw with this message.
        ShadowOtherAdMobAppId.params = "ca-app-pub-1111111111111111~1111111111|rewarded";
        try {
            new AdMobImplementation();
            fail();
        } catch (RuntimeException ex) {
            assertEquals("AdMob app_id is invalid!", ex.getMessage());
        }
    }
}
