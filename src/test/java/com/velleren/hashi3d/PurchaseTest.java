/*
 * Covers buying a pack through the billing service that Screens binds. A tap on an unbought pack
 * shows a confirm dialog. Cancel starts nothing, while OK sends the buy intent with request code
 * 1001 to the purchase screen. Once the service reports the SKU as owned and a result arrives, the
 * next tap opens the pack. A pack owned before the menu starts opens on the first tap.
 */
package com.velleren.hashi3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static void tapPack(MainActivity menu, int pack) throws InterruptedException {
        // Sleeps 210 ms before each tap, the same wait PuzzleActivityTest keeps between island
        // taps.
        Thread.sleep(210);
        Screens.tap(Screens.find(menu.getWindow().getDecorView(), "Puzzle Pack " + pack + " (0 / 60)"), 1, 1);
    }

    private static void assertPackOpens(MainActivity menu, int pack) {
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(ChoosePuzzleActivity.class.getName(), opened.getComponent().getClassName());
        // The menu stores the chosen pack where ChoosePuzzleActivity reads it; here it is read
        // back through the menu's context.
        assertEquals(pack, ChoosePuzzleActivity.getSelectedPuzzlePack(menu));
    }

    @Test
    public void aPackNotBoughtAsksToConfirmThenOpensGooglePlaysPurchaseScreen() throws InterruptedException {
        BillingServiceStandIn playBilling = Screens.bindPlayBilling();
        MainActivity menu = Screens.startMenu();

        tapPack(menu, 1);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Would you like to purchase Puzzle Pack 1 (60 puzzles)?",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        // Cancel must send no buy intent and start no activity.
        assertNull(shadowOf(menu).getLastIntentSenderRequest());
        assertNull(shadowOf(menu).getNextStartedActivity());

        tapPack(menu, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The purchase flow runs on the main looper, so the looper is idled before the intent
        // sender is checked.
        Screens.idle();
        ShadowActivity.IntentSenderRequest purchase = shadowOf(menu).getLastIntentSenderRequest();
        assertEquals(1001, purchase.requestCode);
        // The purchase screen's PendingIntent starts from the application context, so the intent
        // is read from the application's shadow rather than the menu's.
        Intent purchaseScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BillingServiceStandIn.PURCHASE_ACTION, purchaseScreen.getAction());
        assertEquals("com.velleren.hashi3d.puzzlepack1", purchaseScreen.getStringExtra("productId"));

        // The SKU is marked owned before the result arrives, so the menu's next purchase query
        // finds it.
        playBilling.own(MainActivity.getSkuForPuzzlePack(1));
        // Delivers RESULT_OK for request 1001, as the purchase screen would after a purchase.
        shadowOf(menu).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        tapPack(menu, 1);
        assertPackOpens(menu, 1);
    }

    @Test
    public void aPackBoughtBeforeOpensItsPuzzles() throws InterruptedException {
        Screens.bindPlayBilling().own(MainActivity.getSkuForPuzzlePack(2));
        MainActivity menu = Screens.startMenu();
        tapPack(menu, 2);
        assertPackOpens(menu, 2);
    }
}
