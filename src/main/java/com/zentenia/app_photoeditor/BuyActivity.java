/*
 * Builds its screen in code: one buy button per product id, then a Cancel button. A buy click
 * starts Store.purchase, and the listener either records the product and sets RESULT_OK or shows a
 * toast. Either way it then finishes the activity. The result is set to RESULT_CANCELED first, so
 * every way of leaving except a paid purchase reports cancellation.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import store.Store;

/**
 * Offers the locked items' products ("productIds" extra) through the store. A paid product is
 * stored like ChooseProcessingFragment.addProductId stores it and the activity finishes with
 * RESULT_OK; anything else finishes with RESULT_CANCELED and stores nothing.
 */
public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any UI exists, so the back key, Cancel and an unpaid purchase all return
        // RESULT_CANCELED without setting it again.
        setResult(RESULT_CANCELED);

        ArrayList<String> productIds = getIntent().getStringArrayListExtra("productIds");
        // A missing extra gives an empty list, so only the title and Cancel are shown.
        if (productIds == null) productIds = new ArrayList<String>();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Unlock this item");
        layout.addView(title);
        for (final String productId : productIds) {
            Button buy = new Button(this);
            buy.setText("Buy " + productId);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener's productId parameter shadows the loop variable, and the id the
                    // store reports back is the one that is stored.
                    Store.purchase(BuyActivity.this, productId, new Store.PurchaseListener() {
                        @Override
                        public void onPurchaseResult(String productId, boolean paid) {
                            if (paid) {
                                addProductId(productId);
                                // Set before finish() so the caller receives RESULT_OK.
                                setResult(RESULT_OK);
                            } else {
                                Toast.makeText(BuyActivity.this, "Purchase not completed", Toast.LENGTH_SHORT).show();
                            }
                            // Runs on both branches, so an unpaid attempt also closes the screen,
                            // right after its toast.
                            finish();
                        }
                    });
                }
            });
            layout.addView(buy);
        }
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    /**
     * Appends under "productId" + count and then raises the count. With a count of 2 it writes
     * productId2 and stores 3. A product bought twice takes two slots. commit() writes
     * synchronously, so the entry is saved before finish() runs.
     */
    private void addProductId(String productId) {
        SharedPreferences preferences = getSharedPreferences("productIds", Context.MODE_PRIVATE);
        int count = preferences.getInt("ProductIdsCount", 0);
        preferences.edit().putString("productId" + count, productId).putInt("ProductIdsCount", count + 1).commit();
    }
}
