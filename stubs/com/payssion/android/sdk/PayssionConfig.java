// Stand-in for Payssion's settings: it keeps the payment methods enabled together ('|' between them).
package com.payssion.android.sdk;

public class PayssionConfig {
	public static String enabledPM;

	public static void enablePM(String pm) {
		enabledPM = pm;
	}
}
