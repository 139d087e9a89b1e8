/*
 * Holds the verified purchases that queryInventoryAsync collects, keyed by SKU in a HashMap.
 * Adding a purchase whose SKU is already there replaces the old one, and getAllPurchases returns a
 * new list in no set order.
 */
package in.dorbebex.blackjack.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the user owns, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}
