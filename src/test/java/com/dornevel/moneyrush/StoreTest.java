/*
 * Checks the coin and crystal stores through IabHelper, whose purchase flow succeeds only for a
 * sku passed to setPayment beforehand and otherwise reports a user cancel. Tests buy through the
 * store dialogs or main.buyProduct, then check the on-screen balances, the toasts and the
 * has_purchases flag in prefs. Purchases added with addOwnedPurchase are found by the inventory
 * query after relaunch and sent to the server.
 */
package com.dornevel.moneyrush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.billing.IabHelper;
import com.dornevel.moneyrush.activity.MainActivity;
import com.dornevel.moneyrush.dialog.CrystalsDialog;
import com.dornevel.moneyrush.dialog.MoneyDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The coin and crystal stores behind the billing stand-in: unpaid grants nothing, paid packs are
 * credited by first purchase or not, owned purchases are sent at billing setup.
 */
public class StoreTest extends AppTest {

    @Test
    public void unpaidPackGrantsNothing() throws Exception {
        signIn();
        // No setPayment call, so the tiny pack's purchase comes back cancelled.
        view(R.id.buy).performClick();
        MoneyDialog store = waitForDialog(MoneyDialog.class);
        click(store, R.id.tiny);
        // Idles a full second so any credit would already have reached the balance before it is
        // asserted to stay at $1000.
        idle(1000);
        assertEquals("$1000", text(view(R.id.balance)));
        assertFalse(ShadowToast.showedToast(main.getString(R.string.coins_received)));
        assertTrue(store.isShowing());
    }

    @Test
    public void paidPacksAreCreditedFirstPurchaseDoubleAndStoreCloses() throws Exception {
        signIn();
        // setPayment is used up by the next purchase flow of coins.2, so it pays for exactly one
        // purchase.
        IabHelper.setPayment("coins.2");
        view(R.id.buy).performClick();
        final MoneyDialog coins = waitForDialog(MoneyDialog.class);
        click(coins, R.id.tiny);
        // The first purchase doubles the pack: 1000 + 2 × 7500 = 16000.
        waitForText(view(R.id.balance), "$16000");
        waitForToast(main.getString(R.string.coins_received));
        waitFor("the store closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !coins.isShowing();
            }
        });

        // Waiting for has_purchases makes sure the next buy is treated as a repeat purchase.
        waitFor("has_purchases", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSharedPreferences("prefs", 0).getBoolean("has_purchases", false);
            }
        });
        // Payment is set again because the first was used up; a repeat is not doubled: 16000 +
        // 7500 = 23500.
        IabHelper.setPayment("coins.2");
        main.buyProduct("coins.2", null);
        waitForText(view(R.id.balance), "$23500");

        IabHelper.setPayment("crystals.10");
        view(R.id.moreCrystals).performClick();
        click(waitForDialog(CrystalsDialog.class), R.id.tiny);
        // The crystal balance goes from the starting 5 to 20.
        waitForText(view(R.id.crystalBalance), "20");
        waitForToast(main.getString(R.string.crystals_received));
    }

    @Test
    public void ownedPurchaseFoundAtSetupIsSentToServer() throws Exception {
        signIn();
        // Owned before relaunch, so the inventory query at billing setup finds it and the server
        // credits it: 5 crystals become 35.
        IabHelper.addOwnedPurchase("crystals.18");
        relaunch();
        waitForText(view(R.id.crystalBalance), "35");
    }

    @Test
    public void purchaseBeforeBillingSetupShowsToast() throws Exception {
        // Built only up to create; startSetup reports through a main-thread post that has not run
        // yet, so billing is not set up when buyProduct is called.
        MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
        created.buyProduct("coins.2", null);
        assertEquals(created.getString(R.string.billing_not_set_up), ShadowToast.getTextOfLatestToast());
    }
}
