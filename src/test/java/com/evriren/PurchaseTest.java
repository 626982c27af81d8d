/*
 * Drives AMTRoot's purchase calls against the IabHelper test store, reset before every test, and
 * checks the arguments of the callbacks recorded by ShadowAMTRoot. payNextPurchaseForTest marks
 * the next purchase of a SKU as paid; the tests show a purchase without it ending with state 0.
 * onPurchaseFinish carries SKUs, states, order ids, receipts and the callback address, of which
 * assertPurchase checks the SKUs, states and address. The tests cover the normal flow, one open
 * purchase session at a time with refusals answered at their own address, bad arguments, paged
 * product queries and forgotten purchases collected once.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;

import com.evriren.billing.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class PurchaseTest extends EngineTestBase {

    @Before
    public void resetStore() {
        IabHelper.resetStoreForTest();
    }

    /**
     * The address arrives boxed as a Long, so the expected value is passed as long to make
     * assertEquals match.
     */
    private static void assertPurchase(Object[] args, long callback, int[] states, String... skus) {
        assertArrayEquals(skus, (String[]) args[0]);
        assertArrayEquals(states, (int[]) args[1]);
        assertEquals(callback, args[4]);
    }

    @Test
    public void productInfoPurchaseSubscribeConsumeRestoreAndDialogs() {
        startGame();
        onGame(() -> AMTRoot.purchaseRequestProductInfo(new String[] { "coins_small" }, new String[] { "vip_month" }, 11));
        Object[] info = awaitCall("onPurchaseRequestProductInfoFinish", 1);
        assertArrayEquals(new String[] { "coins_small", "vip_month" }, (String[]) info[0]);
        assertArrayEquals(new String[] { "Small coin pack", "VIP membership (monthly)" }, (String[]) info[1]);
        assertArrayEquals(new String[] { "$0.99", "$1.99" }, (String[]) info[2]);
        assertEquals(11L, info[4]);
        // The product info answer is delivered on a thread whose name starts with GLThread.
        assertTrue(ShadowAMTRoot.calls("onPurchaseRequestProductInfoFinish").get(0).thread.startsWith("GLThread"));

        IabHelper.payNextPurchaseForTest("coins_small");
        onGame(() -> AMTRoot.purchaseStart("coins_small", "order-1", 12));
        Object[] bought = awaitCall("onPurchaseFinish", 1);
        assertPurchase(bought, 12, new int[] { 1 }, "coins_small");
        assertArrayEquals(new String[] { "order-1" }, (String[]) bought[2]);
        String receipt = new String(((byte[][]) bought[3])[0]);
        // The receipt is text holding a '|' and then Base64 of the purchase JSON; decoding what
        // follows the first '|' must show the bought product id.
        assertTrue(new String(Base64.decode(receipt.substring(receipt.indexOf('|') + 1), 0)).contains("\"productId\":\"coins_small\""));

        IabHelper.payNextPurchaseForTest("vip_month");
        onGame(() -> AMTRoot.purchaseSubscribe("vip_month", "sub-1", "", 13));
        assertPurchase(awaitCall("onPurchaseFinish", 2), 13, new int[] { 1 }, "vip_month");
        // The test store reports both subscriptions and subscription updates as supported.
        assertTrue(AMTRoot.purchaseIsSubscriptionSupported() && AMTRoot.purchaseIsSubscriptionUpdateSupported());

        onGame(() -> AMTRoot.purchaseConsume("coins_small", "order-1", 14));
        // onPurchaseConsumed reports SKU, success flag, order id and address.
        assertEquals(Arrays.asList("coins_small", true, "order-1", 14L), Arrays.asList(awaitCall("onPurchaseConsumed", 1)));
        onGame(() -> AMTRoot.purchaseRestore(15));
        // Restore lists only the subscription, with state 2, since the coins were consumed just
        // before.
        assertPurchase(awaitCall("onPurchaseFinish", 3), 15, new int[] { 2 }, "vip_month");

        // Dialog id 1 shows the cannot-connect strings and id 2 the billing-not-supported strings.
        activity.showDialog(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cannot_connect_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.cannot_connect_message), shadowOf(dialog).getMessage());
        activity.showDialog(2);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage());
    }

    @Test
    public void oneSessionAtATimeAndRefusalsAnswerAtTheirOwnAddress() throws Exception {
        startGame();
        // As in one frame of the engine, all four calls are queued on the UI thread before any runs:
        // the main looper stays still until the game thread is done.
        FutureTask<Void> frame = new FutureTask<Void>(() -> {
            AMTRoot.purchaseStart("coins_small", "a", 21);
            AMTRoot.purchaseStart("coins_big", "b", 22);
            AMTRoot.purchaseRestore(23);
            AMTRoot.purchaseRequestProductInfo(new String[] { "coins_small" }, new String[0], 24);
        }, null);
        // The task runs on the game thread and the test waits up to 15 seconds for all four calls
        // to be made.
        assertTrue(activity.runInGameThread(frame));
        frame.get(15, TimeUnit.SECONDS);
        // While the first purchase is open, the second start, the restore and the product query
        // are refused at their own addresses: coins_big with state 0, restore with no entries, and
        // product info with an empty list for address 24.
        assertPurchase(awaitCall("onPurchaseFinish", 1), 22, new int[] { 0 }, "coins_big");
        assertPurchase(awaitCall("onPurchaseFinish", 2), 23, new int[0]);
        assertEquals(0, ((String[]) awaitCall("onPurchaseRequestProductInfoFinish", 1)[0]).length);
        assertEquals(24L, awaitCall("onPurchaseRequestProductInfoFinish", 1)[4]);
        // The open session ends unpaid: CANCELED is state 0.
        assertPurchase(awaitCall("onPurchaseFinish", 3), 21, new int[] { 0 }, "coins_small");

        onGame(() -> {
            // Address 0 is answered like any other; an empty SKU is answered for the empty SKU
            // with state 0, a null order id with no entries, and collecting with nothing owned
            // with no entries.
            AMTRoot.purchaseStart("coins_small", "a", 0);
            AMTRoot.purchaseStart("", "a", 25);
            AMTRoot.purchaseStart("coins_small", null, 26);
            AMTRoot.purchaseCollectForgotten(0);
        });
        assertPurchase(awaitCall("onPurchaseFinish", 4), 0, new int[] { 0 }, "coins_small");
        assertPurchase(awaitCall("onPurchaseFinish", 5), 25, new int[] { 0 }, "");
        assertPurchase(awaitCall("onPurchaseFinish", 6), 26, new int[0]);
        assertPurchase(awaitCall("onPurchaseFinish", 7), 0, new int[0]);
    }

    @Test
    public void alreadyOwnedBatchesOfFifteenAndForgottenCollectedOnce() {
        startGame();
        IabHelper.payNextPurchaseForTest("coins_small");
        onGame(() -> AMTRoot.purchaseStart("coins_small", "first", 31));
        awaitCall("onPurchaseFinish", 1);
        // Buying an owned item (response 7) reads the purchase back from the inventory.
        onGame(() -> AMTRoot.purchaseStart("coins_small", "second", 32));
        Object[] owned = awaitCall("onPurchaseFinish", 2);
        assertPurchase(owned, 32, new int[] { 1 }, "coins_small");
        // The order id comes from the first purchase that is still owned, not from the second
        // attempt.
        assertArrayEquals(new String[] { "first" }, (String[]) owned[2]);
        IabHelper.payNextPurchaseForTest("vip_month");
        // A null third argument is accepted for a subscription.
        onGame(() -> AMTRoot.purchaseSubscribe("vip_month", "sub", null, 33));
        awaitCall("onPurchaseFinish", 3);

        // Twenty products and five subscriptions, of which only the first of each is owned;
        // twenty-five SKUs need two queries.
        String[] products = new String[20];
        String[] subs = new String[5];
        for (int i = 0; i < 20; ++i)
            products[i] = i == 0 ? "coins_small" : "p" + i;
        for (int i = 0; i < 5; ++i)
            subs[i] = i == 0 ? "vip_month" : "s" + i;
        onGame(() -> AMTRoot.purchaseRequestProductInfo(products, subs, 34));
        // First query: the 5 subscriptions and 10 products; the second: the other 10 products.
        Object[] info = awaitCall("onPurchaseRequestProductInfoFinish", 1);
        // The expected order follows the batching: ten products, then five subscriptions, then the
        // remaining ten products.
        String[] expected = new String[25];
        System.arraycopy(products, 0, expected, 0, 10);
        System.arraycopy(subs, 0, expected, 10, 5);
        System.arraycopy(products, 10, expected, 15, 10);
        assertArrayEquals(expected, (String[]) info[0]);
        // Only index 10, the owned vip_month at the head of the subscriptions, is flagged; the
        // owned coins_small at index 0 is not a subscription.
        boolean[] ownedSubscriptions = new boolean[25];
        ownedSubscriptions[10] = true;
        assertArrayEquals(ownedSubscriptions, (boolean[]) info[3]);

        onGame(() -> AMTRoot.purchaseRequestProductInfo(new String[] { "coins_small" }, new String[0], 35));
        awaitCall("onPurchaseRequestProductInfoFinish", 2);
        onGame(() -> AMTRoot.purchaseCollectForgotten(36));
        // The first collect reports both owned items, each with state 1.
        assertPurchase(awaitCall("onPurchaseFinish", 4), 36, new int[] { 1, 1 }, "coins_small", "vip_month");
        onGame(() -> AMTRoot.purchaseCollectForgotten(37));
        // A second collect reports nothing, so forgotten purchases are handed over only once.
        assertPurchase(awaitCall("onPurchaseFinish", 5), 37, new int[0]);
    }
}
