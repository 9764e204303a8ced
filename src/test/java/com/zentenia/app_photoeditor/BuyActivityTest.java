/*
 * Robolectric tests that start BuyActivity with one product id, click the second child of its root
 * layout, then read the activity's result code and the "productIds" shared preferences. The first
 * test runs with the store as it starts and expects a cancelled result with nothing stored. The
 * second sets Store's static "paid" flag by reflection first and restores it afterwards, because
 * the flag outlives a single test.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import store.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Locked items are offered through the store, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BuyActivityTest {

    private BuyActivity buy(String productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyActivity.class)
                .putStringArrayListExtra("productIds", new ArrayList<String>(Arrays.asList(productId)));
        // setup() takes the activity through create, start and resume, so its layout exists before
        // the click.
        BuyActivity activity = Robolectric.buildActivity(BuyActivity.class, intent).setup().get();
        // The click depends on layout order: the second child of the content root's first child.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
        return activity;
    }

    private static SharedPreferences productIds() {
        // Mode 0 is MODE_PRIVATE; this is the file the activity writes, read again on each call.
        return RuntimeEnvironment.getApplication().getSharedPreferences("productIds", 0);
    }

    @Test
    public void theStoreAnswersUnpaidSoNothingIsStored() {
        BuyActivity activity = buy("pack_backgrounds");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A default of 0 makes a missing count key read as nothing stored.
        assertEquals(0, productIds().getInt("ProductIdsCount", 0));
    }

    @Test
    public void aPaidProductIsStoredForTheEditor() throws Exception {
        // The field is private and static, so it is set on the class with a null target.
        Field paid = Store.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.set(null, true);
        try {
            BuyActivity activity = buy("pack_backgrounds");
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(1, productIds().getInt("ProductIdsCount", 0));
            assertEquals("pack_backgrounds", productIds().getString("productId0", null));
        } finally {
            // Reset in finally so a failed assertion cannot leave later tests paying.
            paid.set(null, false);
        }
    }
}
