package com.privenex.stubs.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which is not available here. No purchase flow
 * exists: purchase and query both answer "not purchased" for every SKU. Only a test's own call to
 * setPurchasedForTest can make a SKU answer purchased; no app code calls it.
 */
public final class BillingStore {

    private static final Set<String> sPurchased = new HashSet<>();

    private BillingStore() {
    }

    /**
     * Runs the purchase flow for the SKU and answers whether it is owned afterwards.
     */
    public static synchronized boolean purchase(String sku) {
        return sPurchased.contains(sku);
    }

    /**
     * Answers whether the SKU is owned.
     */
    public static synchronized boolean isPurchased(String sku) {
        return sPurchased.contains(sku);
    }

    public static synchronized void setPurchasedForTest(String sku, boolean purchased) {
        if (purchased) sPurchased.add(sku);
        else sPurchased.remove(sku);
    }
}
