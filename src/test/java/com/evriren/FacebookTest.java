/*
 * Checks that a purchase logged from the game thread reaches the app-events logger in US dollars,
 * with its id as fb_content_id, while login, logout and share report nothing back to the engine.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;

import java.math.BigDecimal;

public class FacebookTest extends GameTestBase {

    @Test
    public void logPurchaseLogsUsdAndLoginLogoutShareStayEmpty() {
        // The list is static, so an earlier run's purchases must be cleared.
        AppEventsLogger.loggedPurchases.clear();
        startGame();
        assertTrue(activity.runInGameThread(() -> {
            AMTRoot.facebookLogPurchase(0.99, "coins_small");
            AMTRoot.facebookLogin(51);
            AMTRoot.facebookLogout(52);
            AMTRoot.facebookShare("content", "message", 53);
        }));
        runUntil(() -> AppEventsLogger.loggedPurchases.size() == 1);
        AppEventsLogger.LoggedPurchase purchase = AppEventsLogger.loggedPurchases.get(0);
        // BigDecimal.equals also compares scale, so the amount must be 0.99 with exactly two
        // decimals.
        assertEquals(new BigDecimal("0.99"), purchase.amount);
        assertEquals("USD", purchase.currency.getCurrencyCode());
        assertEquals("coins_small", purchase.parameters.getString("fb_content_id"));
        drainGameThread();
        assertTrue(ShadowAMTRoot.calls("onFacebookResult").isEmpty());
    }
}
