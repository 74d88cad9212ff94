// Plain stand-in for an in-app billing library (none is named in the tree): it answers unpaid; only a test's own call to setPaid changes that.
package billing;

import java.util.HashMap;
import java.util.UUID;

public class Billing {
    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    /**
     * The store receipt of a purchase of productId, or null when it is not paid.
     */
    public static HashMap<String, Object> purchase(String productId) {
        if (!paid) {
            return null;
        }
        HashMap<String, Object> receipt = new HashMap<String, Object>();
        receipt.put("productid", productId);
        receipt.put("purchasetoken", UUID.randomUUID().toString());
        return receipt;
    }
}
