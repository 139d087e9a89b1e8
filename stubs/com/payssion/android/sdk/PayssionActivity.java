// Stand-in for Payssion's payment page. No payment service is here: it answers unpaid, finishing at
// once with the error result 772.
package com.payssion.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayssionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(772, new Intent().putExtra("description", "no payment was taken"));
		finish();
	}
}
