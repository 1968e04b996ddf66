// Stand-in for the store's billing service (in-app purchases). It is not the real service and
// never talks to a store: it always answers "not purchased" and refuses every purchase. Nothing in
// the app, no start argument, setting or key changes its answers.
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingStandIn {

    private static volatile boolean sPurchased = false;

    /**
     * Takes what the real service is opened with; the stand-in checks no key.
     */
    public BillingStandIn(Context context, String publicKey) {
    }

    /**
     * Whether the user owns the item: always false here.
     */
    public boolean isPurchased(String sku) {
        return sPurchased;
    }

    /**
     * Asks to buy the item. The stand-in refuses: it returns false and starts no store screen.
     */
    public boolean purchase(Activity activity, String sku) {
        return false;
    }

    /**
     * Whether the activity result belongs to a purchase screen of the service. The stand-in
     * starts none, so no result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
