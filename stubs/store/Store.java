// Stand-in for the app store's billing service, which can't be had here. It answers every
// purchase as not paid; only a test may switch it to paid.
package store;

import android.app.Activity;

public class Store {

    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    private static boolean paid = false;

    public static void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseResult(productId, paid);
    }
}
