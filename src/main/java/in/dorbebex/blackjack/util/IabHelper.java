/*
 * Wraps Google Play's in-app billing service. startSetup binds the service and reports whether
 * in-app items are supported, and the other calls can use mService only after that connection
 * arrives. queryInventoryAsync and consumeAsync make their service call on a new thread, then post
 * the listener through mHandler to the main looper. Those posted listeners are dropped once
 * dispose has set mDisposed. launchPurchaseFlow stores one pending request code and listener,
 * which handleActivityResult takes when the buy page returns. Both the inventory query and the buy
 * result send each purchase string through verified.
 */
package in.dorbebex.blackjack.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (version 3) for one app. Every purchase that it
 * hands on has a signature that verifies against the app's public key.
 */
public class IabHelper {
	/**
	 * 0 and 3 are codes of the billing service, though 3 is also set here when the service can't
	 * be reached; the negative codes are set only by this class.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so listeners that the worker threads post through it run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	/**
	 * Set by dispose and never cleared; posted callbacks and a late onServiceConnected check it
	 * and do nothing once it is true.
	 */
	private boolean mDisposed = false;
	/**
	 * Null until onServiceConnected runs, and again after a disconnect or dispose; the query, buy
	 * and consume calls need setup to have finished first.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the one purchase flow in progress; a second launchPurchaseFlow
	 * overwrites both, and handleActivityResult clears the listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Binds to the billing service and asks whether it sells in-app items. May be called again
	 * after a failure.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Unbinding the previous connection first keeps a retried setup from leaving two bindings
		// to the service.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, so a disposed helper's
				// listener never hears of it.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// asInterface gives null when the binder doesn't carry the billing interface,
					// which is reported as unavailable (3) without a remote call; otherwise the
					// service is asked about API version 3 for "inapp" items, and any code but 0
					// gives a failed result carrying that code.
					int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not available.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only mService is cleared and the connection stays registered, so a reconnection
				// runs onServiceConnected again, repeating the support check and calling the
				// listener a second time.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when nothing answers the bind intent; the listener then hears
		// at once, on the caller's thread, and no connection callback follows.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Set first, so worker threads still running drop their posted callbacks instead of
		// calling listeners after disposal.
		mDisposed = true;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With the purchase listener cleared, a late handleActivityResult returns false.
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned purchases page by page off the UI thread; the listener runs on the UI thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The Inventory reaches the listener even on failure, holding the verified
				// purchases of the pages read before it.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					String continueToken = null;
					int response;
					// Each page's continuation token is passed back until the service returns
					// none; a first page with token "t" and a second without one make two
					// getPurchases calls.
					do {
						Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", continueToken);
						response = owned.getInt("RESPONSE_CODE");
						// A non-zero page response ends the loop and becomes the result's code.
						if (response != BILLING_RESPONSE_RESULT_OK) break;
						ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// Data and signature lists are paired by index; a purchase that fails
						// verification is skipped and doesn't change the result.
						for (int i = 0; i < purchaseDataList.size(); i++) {
							Purchase purchase = verified(purchaseDataList.get(i), signatureList.get(i));
							if (purchase != null) inv.addPurchase(purchase);
						}
						continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
					} while (continueToken != null);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (Exception e) {
					// Any exception, such as one from a null mService or a missing list, becomes
					// IABHELPER_REMOTE_EXCEPTION.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						if (!mDisposed) listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Starts Google Play's buy page for requestCode; its result comes back through
	 * handleActivityResult. A refused buy goes to the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
			throws RemoteException, IntentSender.SendIntentException {
		Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// Stored only once a buy intent exists, so a refused buy changes no pending state.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The empty fill-in Intent and zero flags send Play's PendingIntent as it is; the result
		// reaches the activity under requestCode.
		act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or when no purchase is pending, are left to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		IabResult result;
		Purchase purchase = null;
		// Checks run in order: a result other than RESULT_OK or no data counts as cancelled
		// (-1005); then the service's RESPONSE_CODE, where a missing extra reads as 0; only then
		// the signature, which on failure gives -1003 with a null purchase.
		if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase not completed, result code " + resultCode + ".");
		} else if (data.getIntExtra("RESPONSE_CODE", 0) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Purchase refused by the billing service.");
		} else if ((purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) == null) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		} else {
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
		}
		// The listener is cleared before it runs, so the same result isn't delivered twice, and a
		// new launchPurchaseFlow started inside the listener keeps its own listener.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes the purchase off the UI thread; the listener runs on the UI thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// The service consumes by the purchase token, not by SKU.
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// For SKU gold100 and response 8 the message reads "Error consuming gold100
				// (response: 8)", since IabResult appends the code.
				final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						if (!mDisposed) listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * The purchase, when its signature (SHA1withRSA over its JSON) verifies against the app's
	 * Base64 X.509 RSA public key; else null. A key or signature that can't be read fails too.
	 */
	private Purchase verified(String purchaseData, String signature) {
		try {
			// The key is decoded on every call; a key or signature that can't be parsed lands in
			// the catch and gives null, like a bad signature.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				// Built only after verify passes; a JSONException from it is caught too, so a
				// verified purchase whose JSON is malformed is also refused.
				return new Purchase(purchaseData, signature);
			}
		} catch (Exception e) {
			logDebug("Can't verify the purchase: " + e);
		}
		// Reached after a false verify and after any exception, so both cases log this line.
		logDebug("Signature verification failed for " + purchaseData);
		return null;
	}

	private void logDebug(String msg) {
		// Logs only after enableDebugLogging(true, tag), under that tag.
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
