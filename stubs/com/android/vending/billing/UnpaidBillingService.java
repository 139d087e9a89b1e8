// Stand-in for Google Play's billing service. It answers unpaid: billing is supported, nothing is
// owned, every buy is cancelled by the user (response 1) and every consume finds the item not owned (8).
package com.android.vending.billing;

import android.os.Bundle;
import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", 0);
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return owned;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle buy = new Bundle();
		buy.putInt("RESPONSE_CODE", 1);
		return buy;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}
}
